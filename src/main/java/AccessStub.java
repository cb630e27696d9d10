/**
 * Holds no state; its constructor accepts a GameCanvas and ignores it.
 */
class AccessStub {
    AccessStub(GameCanvas appCore) {
    }
}
