// MakeResources: writes the game's resource files into src/main/resources, all of them
// placeholder data: blank art (flat-colour boxes and tiles), placeholder texts, simple levels.
// Run from the repository root: java tools/MakeResources.java   (JDK 17, no dependencies)
//
// Output: data.bin (the word table), 0.dat (sounds, palettes, texts, menus, levels, collision
// grid), 0.map (the tile map all levels share), 0.png (sprite sheet), 1.png (tile sheet).
// The same program always writes the same bytes.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");
    static final int[] W = new int[2048];             // data.bin words; 0..1344 are the code's fixed indices
    static int top = 1345;                             // next free word for our own entries
    static final ByteArrayOutputStream DAT = new ByteArrayOutputStream();   // body of 0.dat
    static final int IMG_SPRITES = 1345, IMG_TILES = 1347, DATF = 1349;
    static final int COLS = 64, ROWS = 16, FLOOR = 224; // every level: 1024 x 256 px, floor at y 224
    // Sprite sheet bands, 72 px tall each: grey, blue, red, yellow, green, orange, purple, cyan, clear.
    static final int GREY = 0, BLUE = 1, RED = 2, YELLOW = 3, GREEN = 4, ORANGE = 5, PURPLE = 6, CYAN = 7, CLEAR = 8;
    static final int[] BANDS = {0xC0C0C0, 0x3050E0, 0xD03030, 0xF0D020, 0x30B050, 0xF08020, 0x9040C0, 0x40D0E0, 0};
    static final int[] TILES = {0x101830, 0x806040, 0x707070};   // tile 0 background, 1 ground, 2 wall

    static int hl(int hi, int lo) { return hi << 16 | (lo & 0xFFFF); }

    static int alloc(int... words) {
        int at = top;
        for (int x : words) W[top++] = x;
        return at;
    }

    // SPR: [xoff|yoff] [w|h] [IMG|sheet x] [sheet y|0]; every sprite is cut from the left of its colour band.
    static int spr(int at, int w, int h, int xo, int yo, int band) {
        if (at < 0) at = alloc(0, 0, 0, 0);
        W[at] = hl(xo, yo); W[at + 1] = hl(w, h); W[at + 2] = hl(IMG_SPRITES, 0); W[at + 3] = hl(band * 72, 0);
        return at;
    }

    static int zeroPoint;

    // FRM: [duration ms] [sprite list|point list]; one part drawn at (0,0), or none when sprite < 0.
    static int frame(int ms, int sprite) {
        if (sprite < 0) return alloc(ms, 0);             // W[0] = 0 is a list of count 0
        return alloc(ms, hl(alloc(hl(1, sprite)), alloc(hl(1, zeroPoint))));
    }

    // Sequence LIST of frames, pointed at by the high half of every ANI word given.
    static void anim(int[] anis, int... frames) {
        int seq = alloc(hl(frames.length, frames[0]));
        for (int i = 1; i < frames.length; i += 2) alloc(hl(frames[i], i + 1 < frames.length ? frames[i + 1] : 0));
        for (int a : anis) W[a] = hl(seq, 0);
    }

    static int[] ids(int... a) { return a; }

    // DAT: [byte offset] [length|DATF], the bytes appended to 0.dat (or shared with an earlier block).
    static int dat(int at, byte[] bytes) {
        W[at] = DAT.size(); W[at + 1] = hl(bytes.length, DATF);
        DAT.writeBytes(bytes);
        return at;
    }

    static void share(int at, int from) { W[at] = W[from]; W[at + 1] = W[from + 1]; }

    // Text markup: { style 1 on (-7), } style 1 off (-6), | new line (-8), ^ centre the rest (-1),
    // @ "VER." + MIDlet-Version (-9). Words are ASCII 33..126, at most 39 bytes; a block ends in a word.
    static byte[] text(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            b[i] = (byte) (c == '{' ? -7 : c == '}' ? -6 : c == '|' ? -8 : c == '^' ? -1 : c == '@' ? -9 : c);
        }
        return b;
    }

    public static void main(String[] args) throws IOException {
        // Images: IMG [slot|count 0] [file]; sprites in /0.png (slot 0), tiles in /1.png (slot 1).
        W[IMG_SPRITES] = hl(0, 0); W[IMG_SPRITES + 1] = 0;
        W[IMG_TILES] = hl(1, 0); W[IMG_TILES + 1] = 1;
        W[DATF] = hl(0, 0);                               // .dat file slot 0: /0.dat
        top = 1350;
        zeroPoint = alloc(0);

        // Sprites the code names by index (W[0], W[1] stay 0: index 0 is an empty animation).
        spr(2, 48, 24, 0, 0, BLUE);                       // opening, white screen
        spr(6, 48, 24, 0, 0, GREY);                       // opening, red screen
        spr(12, 64, 8, 0, 3, GREY);                       // opening ticker
        spr(16, 64, 20, 0, 0, GREY);                      // logo above menus and texts
        spr(38, 8, 8, 0, 0, GREY);                        // health pick-up
        spr(118, 16, 16, 0, 0, GREY);                     // loaded with the level, never drawn
        spr(126, 12, 14, 0, 0, CLEAR);                    // crystal: clear, so the code's state colour shows
        spr(134, 9, 6, 0, 0, GREEN);                      // grenade pick-up, platform ends
        spr(138, 3, 5, 0, 0, RED);                        // HUD health pip
        for (int d = 206; d <= 242; d += 4) spr(d, 6, 8, 0, 0, GREY);   // HUD digits 9..0
        spr(246, 8, 8, 0, 0, YELLOW);                     // points pick-up
        spr(250, 16, 16, 0, 0, GREEN);                    // console
        spr(258, 8, 8, 0, 0, CYAN);                       // marker above a console / hidden exit
        spr(262, 8, 8, 0, 0, ORANGE);                     // ammo pick-up, HUD ammo icon

        // Animations: ANI word -> sequence list -> frames -> one box each (x centred, y at the feet).
        anim(ids(857, 692, 732, 817, 678, 664, 974), frame(200, spr(-1, 24, 37, -12, -37, BLUE)));  // player
        anim(ids(650), frame(200, spr(-1, 24, 23, -12, -23, BLUE)));   // crouch
        anim(ids(615), frame(300, spr(-1, 24, 23, -12, -23, BLUE)), frame(2700, spr(-1, 24, 8, -12, -8, BLUE)));
        anim(ids(871), frame(150, spr(-1, 24, 37, -12, -37, CYAN)), frame(150, spr(-1, 12, 37, -6, -37, CYAN)),
                frame(150, spr(-1, 4, 37, -2, -37, CYAN)));             // beam out; played backwards to beam in
        anim(ids(1246, 1155, 1207, 1141, 1113, 1127, 1047), frame(200, spr(-1, 24, 39, -12, -39, RED)));
        anim(ids(494, 566, 505, 374), frame(200, spr(-1, 16, 26, -8, -26, RED)));
        anim(ids(385, 1075), frame(300, spr(-1, 16, 16, -8, -16, ORANGE)));   // deaths, blasts, sparks
        anim(ids(1291), frame(300, spr(-1, 8, 8, -4, -8, ORANGE)));
        anim(ids(1260), frame(200, spr(-1, 8, 4, -4, -6, ORANGE)));    // player shot
        anim(ids(606), frame(200, spr(-1, 6, 6, -3, -6, GREEN)));      // grenade, HUD grenade icon
        anim(ids(1004), frame(200, spr(-1, 6, 6, -3, -6, RED)));       // enemy shot
        anim(ids(1017), frame(200, spr(-1, 8, 8, -4, -8, GREY)));      // falling debris
        anim(ids(1330), frame(200, spr(-1, 12, 23, -6, -23, RED)));    // sniper
        anim(ids(1344), frame(200, spr(-1, 34, 71, -17, -71, PURPLE))); // door
        anim(ids(784), frame(250, spr(-1, 16, 48, -8, -48, GREEN)), frame(250, -1));   // exit, hit marker: blinks

        // Tile maps: MAP [width|height] [slot<<24|count 0|IMG]; all three use /0.map and /1.png.
        for (int m : ids(268, 272, 276)) { W[m] = hl(COLS, ROWS); W[m + 1] = IMG_TILES; }

        // Sounds 332..338: one Nokia ringing tone (one short note), shared.
        dat(332, new byte[]{2, 0x4A, 0x3A, 0x40, 4, 0, 2, 0x69, (byte) 0x80, 0});
        for (int s : ids(334, 336, 338)) share(s, 332);
        // Palettes for the tile sheet: background, ground, wall -> level 4 (343) greenish, level 5 (341) reddish.
        dat(343, palette(0x102818, 0x607030, 0x607860));
        dat(341, palette(0x281010, 0x904020, 0x785050));

        // Texts.
        dat(309, text("{HELP}4/6 OR LEFT/RIGHT: WALK.|2 OR UP: JUMP. 1/3: JUMP LEFT/RIGHT.|8 OR DOWN: CROUCH. "
                + "2 FROM A CROUCH JUMPS HIGHER.|5 OR FIRE: SHOOT.|7/9: THROW A GRENADE.|0: USE A CONSOLE.|"
                + "RIGHT SOFT KEY: PAUSE.|{PICK-UPS}AMMO, GRENADES, HEALTH AND POINTS.|CRYSTALS REMOVE THE "
                + "BARRIER OF THEIR COLOUR.|STAND STILL ON A TELEPORTER PAD TO BEAM.|{GOAL}REACH THE EXIT AT "
                + "THE RIGHT END OF EACH LEVEL.|(PLACEHOLDER HELP TEXT)"));
        dat(327, text("^{ABOUT}PLACEHOLDER RESOURCES MADE BY TOOLS/MAKERESOURCES.JAVA|@"));
        dat(329, text("^{CREDITS}PLACEHOLDER CREDITS TEXT.|ART, TEXTS AND LEVELS ARE PLACEHOLDERS.|THANKS FOR PLAYING."));
        dat(279, text("{ENDING}PLACEHOLDER ENDING TEXT: ALL SIX LEVELS ARE DONE."));
        dat(313, text("{RETRY}PLACEHOLDER RETRY TEXT (LEVELS 1, 3, 5): THE LEVEL STARTS AGAIN."));
        dat(311, text("{RETRY}PLACEHOLDER RETRY TEXT (LEVELS 2, 4, 6): THE LEVEL STARTS AGAIN."));
        String[] goals = {
            "WALK RIGHT, TAKE THE PICK-UPS AND REACH THE EXIT.",
            "USE THE TELEPORTER, TAKE BOTH CRYSTALS TO OPEN THE BARRIER, THEN REACH THE EXIT.",
            "CROSS THE PLATFORMS AND PRESS 0 AT THE CONSOLE AT THE RIGHT END.",
            "PRESS 0 AT THE CONSOLE TO SWITCH THE FORCE FIELDS, TAKE THE THREE CRYSTALS, REACH THE EXIT.",
            "A SWEEPING BEAM HURTS: KEEP OUT OF IT AND REACH THE EXIT.",
            "TAKING THE CRYSTAL MAKES THE LIQUID RISE: OPEN THE DOOR AND REACH THE EXIT IN TIME."};
        for (int l = 0; l < 6; l++) dat(325 - 2 * l, text("{LEVEL " + (l + 1) + " BRIEFING}PLACEHOLDER TEXT. " + goals[l]));
        String[] hints = {   // hint object types 16..29
            "HINT: CONTROLS. 4/6 WALK, 2 JUMPS.|8 CROUCHES, 5 SHOOTS, 7/9 THROW.",
            "HINT: TELEPORTER. STAND STILL ON THE PAD TO BEAM TO ITS PARTNER.",
            "HINT: CRYSTALS. TAKE ALL CRYSTALS OF A COLOUR TO REMOVE ITS BARRIER.",
            "HINT: GRENADES. PRESS 7 OR 9 TO THROW ONE.",
            "HINT: SPREAD AMMO. PRESS 5 TO FIRE THREE SHOTS.",
            "HINT: PLATFORMS. THEY APPEAR AND VANISH IN TURN.",
            "HINT: CONSOLE. STAND ON IT AND PRESS 0 TO END THE LEVEL.",
            "HINT: CONSOLE. STAND ON IT AND PRESS 0 TO SWITCH THE FORCE FIELDS.",
            "HINT: BEAM. THE SWEEPING BEAM HURTS, KEEP OUT OF IT.",
            "HINT 25 (PLACEHOLDER, NEVER SHOWN).",
            "HINT: ALL CRYSTALS OF THIS COLOUR TAKEN. ITS BARRIER IS GONE.",
            "HINT: ONE CRYSTAL OF THIS COLOUR LEFT.",
            "HINT: MORE CRYSTALS OF THIS COLOUR LEFT.",
            "HINT: DOOR. SHOOT IT OR BLAST IT WITH A GRENADE."};
        int[] hintDat = {307, 295, 293, 291, 289, 287, 285, 283, 281, 305, 303, 301, 299, 297};
        for (int i = 0; i < 14; i++) dat(hintDat[i], text(hints[i]));

        dat(345, menus());

        // Collision grid, one 1x1 cell holding the three static edges: [-,-,rows,cols,0,start,end,edges].
        dat(363, new byte[]{0, 0, 1, 1, 0, 7, 10, 0, 1, 2});
        share(361, 363);
        share(359, 363);

        // Levels 1..6 as (x, y, type) triples, x as the player sees it (levels 3 and 5 are stored
        // mirrored, the game mirrors them back). y: F on the floor, H hint, T top of a gate (118),
        // P platform, S sniper. Types: 7 start, 33 camera, 32/35 exit, 8-13 enemies, 14 sniper,
        // 16-29 hints, 30 door, 40-44 teleporter pairs, 50/52/54 barriers opened by crystals 51/53/55,
        // 80-86 pick-ups, 110/111 beam turns, 112 debris, 116 console, 118 top of the gate below it,
        // 119 enemy on hard, 120-125 platforms, 126/127 force fields.
        int F = FLOOR - 1, C = FLOOR - 64, H = FLOOR - 10, T = FLOOR - 64, P = FLOOR - 24, S = FLOOR - 72;
        dat(357, level(false,                              // level 1
                48, F, 7, 48, C, 33, 120, H, 16, 200, F, 80, 260, F, 81, 420, F, 8, 500, F, 82,
                600, H, 112, 700, F, 9, 968, F, 32));
        dat(355, level(false,                              // level 2: beam-in start, exit hidden
                48, F, 7, 48, C, 33, 120, H, 17, 200, F, 40, 300, F, 83, 400, F, 10, 460, S, 14,
                560, F, 40, 620, F, 84, 680, H, 18, 720, F, 51, 800, F, 51, 880, T, 118, 880, FLOOR, 50,
                968, F, 32));
        dat(353, level(true,                               // level 3: the console ends the level
                48, F, 7, 48, C, 33, 120, H, 21, 200, P, 120, 260, P, 121, 340, F, 41, 440, F, 11,
                520, F, 86, 680, F, 41, 760, F, 12, 820, F, 85, 900, H, 22, 960, F, 35));
        dat(351, level(false,                              // level 4: palette 343, exit type 35
                48, F, 7, 48, C, 33, 110, H, 25, 160, T, 118, 160, FLOOR, 127, 200, H, 23, 260, F, 116,
                340, T, 118, 340, FLOOR, 126, 420, F, 42, 520, F, 13, 600, F, 119, 640, F, 55, 700, F, 55,
                760, F, 42, 820, F, 55, 900, T, 118, 900, FLOOR, 54, 968, F, 35));
        dat(349, level(true,                               // level 5: palette 341, sweeping beam
                100, F, 7, 152, C, 33, 160, H, 24, 240, P, 122, 300, P, 123, 360, H, 110, 420, F, 43,
                520, S, 14, 600, H, 112, 680, H, 111, 760, F, 43, 840, F, 80, 968, F, 32));
        dat(347, level(false,                              // level 6: beam-in start, rising liquid
                48, F, 7, 48, C, 33, 150, P, 124, 210, P, 125, 280, F, 44, 600, F, 44, 660, F, 53,
                740, T, 118, 740, FLOOR, 52, 780, H, 29, 840, FLOOR, 30, 880, F, 82, 968, F, 32));

        // Files.
        Files.createDirectories(OUT);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int i = 0; i < top; i++) be(table, W[i]);
        Files.write(OUT.resolve("data.bin"), prefixed(table.toByteArray()));
        Files.write(OUT.resolve("0.dat"), prefixed(DAT.toByteArray()));
        byte[] map = new byte[COLS * ROWS];                // tiles: 0 background, 1 ground, 2 wall
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++)
                map[r * COLS + c] = (byte) (r * 16 >= FLOOR ? 1 : c == 0 || c == COLS - 1 ? 2 : 0);
        Files.write(OUT.resolve("0.map"), prefixed(map));
        byte[] sheet = new byte[64 * 72 * BANDS.length];  // 64 px wide, one colour band per palette entry
        for (int i = 0; i < sheet.length; i++) sheet[i] = (byte) (i / (64 * 72));
        Files.write(OUT.resolve("0.png"), png(64, 72 * BANDS.length, BANDS, CLEAR, sheet));
        byte[] tiles = new byte[128 * 16];                 // 8 tiles of 16x16 in a row: 0, 1, 2, then 0s
        for (int i = 0; i < tiles.length; i++) tiles[i] = (byte) (i % 128 / 16 < 3 ? i % 128 / 16 : 0);
        Files.write(OUT.resolve("1.png"), png(128, 16, TILES, -1, tiles));
    }

    // Palette remap: the tile colours as sources, then the targets at the same positions.
    static byte[] palette(int... targets) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int[] set : new int[][]{TILES, targets})
            for (int c : set) { b.write(c >> 16); b.write(c >> 8); b.write(c); }
        return b.toByteArray();
    }

    // Menu block: labels, then menus of [title, 0, count, count x (label, command, param, enabled)].
    static byte[] menus() {
        String[] labels = {"MAIN MENU", "CONTINUE", "NEW GAME", "OPTIONS", "CREDITS", "DIFFICULTY", "NORMAL",
            "HARD", "HELP", "ABOUT", "HIGH SCORES", "HINTS: ON", "HINTS: OFF", "SOUND: ON", "SOUND: OFF",
            "LEVEL SELECT", "LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6", "ENDING",
            "PAUSED", "RESUME", "QUIT TO MENU"};
        int[][] menus = {
            {0, 1, 100, 0, 0, 2, 101, 0, 1, 3, 102, 0, 1, 4, 108, 0, 1},          // 0 main (continue enabled by code)
            {5, 6, 104, 0, 1, 7, 105, 0, 1},                                     // 1 difficulty
            {3, 8, 103, 0, 1, 9, 106, 0, 1, 10, 107, 0, 1,                       // 2 options
                11, 109, 0, 1, 12, 110, 0, 0, 13, 111, 0, 1, 14, 112, 0, 0},
            {15, 16, 113, 0, 1, 17, 114, 0, 0, 18, 115, 0, 0, 19, 116, 0, 0,      // 3 level select
                20, 117, 0, 0, 21, 118, 0, 0, 22, 119, 0, 0},
            {23, 24, 120, 0, 1, 11, 109, 0, 1, 12, 110, 0, 0, 13, 111, 0, 1,      // 4 pause
                14, 112, 0, 0, 25, 121, 0, 1}};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(labels.length);
        for (String s : labels) { b.write(s.length()); b.writeBytes(s.getBytes()); }
        b.write(menus.length);
        for (int[] m : menus) {
            b.write(m[0]); b.write(0); b.write((m.length - 1) / 4);
            for (int i = 1; i < m.length; i++) b.write(m[i]);
        }
        return b.toByteArray();
    }

    // Level geometry (little-endian shorts): edges, nodes, then objects {x, y, type byte}.
    // Every level: floor from wall to wall, and the two walls up to the top.
    static byte[] level(boolean mirrored, int... objects) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int[] geometry = {3, 0, 1, 2, 0, 3, 1,          // 3 edges: floor 0-1, left wall 2-0, right wall 3-1
            4, 16, FLOOR, 1008, FLOOR, 16, 0, 1008, 0};  // 4 nodes (the grid lists edges 0, 1, 2)
        for (int v : geometry) le(b, v);
        le(b, objects.length / 3);
        for (int i = 0; i < objects.length; i += 3) {
            le(b, mirrored ? COLS * 16 - objects[i] : objects[i]);   // the game mirrors levels 3 and 5 back
            le(b, objects[i + 1]);
            b.write(objects[i + 2]);
        }
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }

    static void be(ByteArrayOutputStream b, int v) { b.write(v >>> 24); b.write(v >> 16); b.write(v >> 8); b.write(v); }

    static byte[] prefixed(byte[] body) {           // int32 big-endian length, then the bytes
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        be(b, body.length);
        b.writeBytes(body);
        return b.toByteArray();
    }

    // Indexed-colour PNG (8 bits per pixel, PLTE; tRNS makes palette entry `clear` transparent).
    static byte[] png(int w, int h, int[] colours, int clear, byte[] pixels) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream(), plte = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        be(ihdr, w); be(ihdr, h);
        ihdr.writeBytes(new byte[]{8, 3, 0, 0, 0});      // bit depth 8, colour type 3 (palette)
        chunk(b, "IHDR", ihdr.toByteArray());
        for (int c : colours) { plte.write(c >> 16); plte.write(c >> 8); plte.write(c); }
        chunk(b, "PLTE", plte.toByteArray());
        if (clear >= 0) {
            byte[] alpha = new byte[clear + 1];
            java.util.Arrays.fill(alpha, (byte) 255);
            alpha[clear] = 0;
            chunk(b, "tRNS", alpha);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
            for (int y = 0; y < h; y++) { z.write(0); z.write(pixels, y * w, w); }   // filter 0, then the row
        }
        chunk(b, "IDAT", idat.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        be(b, data.length);
        b.writeBytes(type.getBytes());
        b.writeBytes(data);
        be(b, (int) crc.getValue());
    }
}
