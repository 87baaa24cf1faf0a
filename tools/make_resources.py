#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (see README).

Art is a blank placeholder: each image is one flat colour, sized so that the code's frame
maths works. /lang/en.lng holds the 160 strings that LevelData.loadLanguage reads.
/theme.mid is a short MIDI file (a rising scale) that the options' music entry plays. Each level
is a tile file (.ptr_optb, LevelData.loadLevel) and a trigger file (.ptrx or .ptr_optx,
LevelData.loadExtended).
Run from the project's root: python3 tools/make_resources.py
"""
import os, struct, zlib, hashlib

OUT = "src/main/resources"


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, h):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# name: (frame width, frame height, frames); a strip is frames * width wide
STRIPS = {
    "options": (8, 8, 4), "campaignIcons": (12, 12, 7),
    "ss_TurricanRunningSplit1": (24, 32, 7), "ss_TurricanRunningSplit2": (24, 32, 7),
    "sf_TurricanStanding": (24, 32, 1), "sf_TurricanJumping": (24, 32, 1),
    "sf_TurricanCrouching": (24, 24, 1), "sf_TurricanJetpack": (24, 32, 3),
    "ss_TurricanSphere": (24, 24, 4), "ss_TurricanLaser": (8, 8, 4),
    "ss_T200WalkingSplit1": (24, 32, 6), "ss_T200WalkingSplit2": (24, 32, 6),
    "ss_ED209": (32, 32, 4), "ss_BoomSmall": (16, 16, 5), "ss_BigBoom": (32, 32, 8),
    "SMOKEbig": (24, 24, 5), "good_particle_gfx": (4, 4, 1), "evil_particle_gfx": (4, 4, 1),
    "vectorbobHEAD": (16, 16, 1), "vectorbobBODY": (16, 16, 1),
    "ss_envsteamStrip1": (16, 24, 3), "ss_envsteamStrip2": (16, 24, 3),
    "ss_envsteam02": (16, 24, 6), "ss_envflame": (16, 24, 4), "ss_envflame01": (16, 24, 4),
    "ss_envlavaspit": (16, 16, 5), "ss_Drone": (16, 16, 3), "spaceship": (32, 24, 5),
    "thefist": (48, 48, 1), "ss_turretstrip": (24, 24, 5), "ss_powerups": (16, 16, 6),
    "ss_SpaceshipEnemy1": (24, 16, 4), "ss_SpaceshipEnemy2": (24, 16, 4),
    "ss_dragonhand": (32, 32, 1), "ss_dragonhead": (40, 40, 2), "ss_dragontail": (32, 32, 1),
    "ss_dragonwing": (48, 32, 2), "ss_Limpet": (16, 16, 5), "ss_Fly": (16, 16, 2),
    "ss_Mine": (16, 16, 4), "ss_RailBossEngine": (48, 32, 1), "ss_RailBossTurret": (24, 24, 1),
    "sf_themachine": (64, 48, 1), "ss_shipdrone": (16, 16, 1),
}
for i in range(1, 5):
    STRIPS["ss_TurricanCircleShootSplit%d" % i] = (24, 32, 8)
    STRIPS["ss_TurricanCircleJerkSplit%d" % i] = (16, 16, 8)
    STRIPS["ss_gunstripSplit%d" % i] = (24, 24, 8)

IMAGES = {
    "splashTHQ": (100, 40), "splashSIEMENS": (100, 40), "logoMain": (132, 40),
    "logoMainBG": (66, 40), "logoTurrican": (132, 50), "campaignSelection": (132, 176),
    "debriefingBlock": (33, 33), "vodafone": (120, 160), "info": (132, 24), "hud": (132, 39),
    "numbers": (60, 9), "music": (16, 16),
    # tile atlases: 24 px tiles, 8 a row, tiles 1..200
    "tiles_ACADEMY": (192, 600), "tiles_DESERT": (192, 600),
    "tiles_INDUSTRIAL": (192, 600), "tiles_WATERWORLD": (192, 600),
    "parallaxtile": (64, 128), "parallaxtileDesert": (64, 128),
    "parallaxtileIndustrial": (64, 128), "parallaxtileWater": (64, 128),
}

# The 160 strings of /lang/en.lng, in the order and the five chunks that loadLanguage reads.
LANG = [
    # chunk 0: error screen (2), difficulty names (3), soft-key labels 0..8 (9), results (6)
    ["Something went wrong", "Please restart the game",
     "Easy", "Normal", "Hard",
     "", "Back", "Select", "OK", "Change", "Start", "Play", "Next", "Back",
     "Game over", "Level complete", "Score", "Time", "Difficulty", "Total score: "],
    # chunk 1: menu table, each row a title then its entries; then levelPrefix
    ["Main menu", "Single player", "Multiplayer", "Options", "Extras", "About", "Exit",
     "Single player", "Random level", "Campaign",
     "Random level", "Level set A", "Level set B", "Level set C",
     "Campaign", "Continue", "Reset progress",
     "Players", "2 players", "3 players", "4 players",
     "Challenge", "Score attack", "Survival", "Reach the exit",
     "Ready", "Start",
     "Extras", "Tutorials", "Help", "Credits",
     "Options", "Vibration", "Difficulty",
     "About",
     "Exit the game?", "Yes",
     "Reset progress?", "Yes",
     "Are you sure?", "Yes",
     "Paused", "Resume", "Options", "Main menu",
     "Briefing",
     "Level done", "Campaign map", "Main menu",
     "Results",
     "Game over", "Main menu",
     "Credits", "Credits", "Credits",
     "Tutorials", "On foot", "Jetpack", "Spaceship",
     "Help",
     "Notice",
     "Press a key to go on"],
    # chunk 2: about, unused, credits pages 1-3, help, world names (5), last-level name,
    # start modes (3), new best messages (3)
    ["An action game for phones", "Unused text",
     "Credits page 1*Thanks for playing", "Credits page 2", "Credits page 3*The end",
     "Arrows move, jump and aim*Fire shoots*Soft keys pause",
     "Academy", "Desert", "Industrial", "Water world", "Finale", "boss",
     "On foot", "Jetpack", "Spaceship",
     "New best score!", "New best time!", "New best difficulty!"],
    # chunk 3: level briefings, 5 + 6 + 6 + 6 + 1
    ["World %d level %d" % (w + 1, l + 1) for w, n in enumerate([5, 6, 6, 6]) for l in range(n)]
    + ["The final level"],
    # chunk 4: hint and cut-scene messages (24), then the map, challenge and player texts
    ["Message %d" % (i + 1) for i in range(24)]
    + ["Campaign map", "Best time: ", "Best score: ", "Locked",
       "Survival results", "Exit race results", "Score attack results",
       "Player", "wins!", "Scores", "Score", "is next"],
]


def lang():
    counts = [len(c) for c in LANG]
    assert counts == [20, 62, 18, 24, 36], counts
    data = b""
    for s in sum(LANG, []):
        b = s.encode("utf-8")
        data += struct.pack(">H", len(b)) + b
    write("/lang/en.lng", data)


def theme():
    # format 0, one track, 96 ticks a quarter note; a C major scale, one quarter note a step
    track = b""
    for note in (60, 62, 64, 65, 67, 69, 71, 72):
        track += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0])  # delta 0 on, delta 96 off
    track += b"\0\xff\x2f\0"  # end of track
    write("/theme.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
          + b"MTrk" + struct.pack(">I", len(track)) + track)


# Level tile files: a signed short count, then commands of a type byte and its bytes.
def tiles(name, cmds):
    write(name, struct.pack(">h", len(cmds)) + b"".join(bytes(c) for c in cmds))


def block(x1, y1, x2, y2, t):
    return (1, x1, y1, x2, y2, t, t)


# Trigger files: a count byte (triggers + 1), the triggers, then player x, y, a value handed to
# spawnEntity and the start mode (0 on foot, 1 jetpack, 2 spaceship). Coordinates in pixels.
def triggers(name, trigs, x, y, mode):
    write(name, bytes([len(trigs) + 1]) + b"".join(trigs) + struct.pack(">iiii", x, y, 0, mode))


def area(x1, y1, x2, y2):
    return b"\0" + struct.pack(">hhhh", x1, y1, x2, y2)


def flag(f):
    return b"\1" + bytes([f])


def flags(mask):  # every flag whose bit (flag - 1) is in the mask
    return b"\2" + struct.pack(">q", mask)


def spawn(*things):  # (type, x, y, id, direction, speed)
    return b"\0" + bytes([len(things)]) + b"".join(struct.pack(">bhhibb", *t) for t in things)


def set_tiles(*cells):  # (tile x, tile y, value)
    return b"\1" + bytes([len(cells)]) + b"".join(struct.pack(">hhb", *c) for c in cells)


def act(kind, value):  # 2 set flag, 10 hint, 12 cut scene, 13 end level, 14 shake
    return bytes([kind]) + struct.pack(">i", value)


T = 24  # tile size in pixels
SOLID = {0: 1, 1: 12, 2: 12, 3: 12}  # a plainly solid tile in each world
EVERY = flags(0)  # a condition that always holds


def room(world, width, top, floor):
    """A closed room of width tiles: ceiling rows 1..top-1, air down to the floor's top row."""
    t = SOLID[world]
    return [block(1, 1, width, top - 1, t), block(1, floor, width, floor + 2, t),
            block(1, 1, 2, floor + 2, t), block(width - 1, 1, width, floor + 2, t)]


def stand(floor, half=16):
    """The y of an entity centre resting on a floor whose top row is floor."""
    return floor * T - 1 - half


def cols(a, b, floor):
    """A trigger area over columns a..b, from the ceiling to the floor."""
    return area(a * T, 0, b * T, floor * T)


def plain(world, mode=0, width=20, floor=12):
    """Walk (or fly) right to the end trigger."""
    end = cols(width - 6, width - 3, floor) + act(13, 1)
    return room(world, width, 2, floor), [end], (5 * T, stand(floor), mode)


def academy1():
    """One of each enemy, pickup and wave kind, a hint, a flag and its tile writes, a shake,
    cut scene 16 (it opens the door at column 57) and the end."""
    f = 20
    geo = room(0, 69, 5, f) + [block(38, 5, 38, f - 1, 1), block(57, 5, 57, f - 1, 1)]
    trig = [
        cols(6, 8, f) + act(10, 0),
        cols(8, 11, f) + spawn((11, 16 * T, 400, 0, 0, 9), (12, 12 * T, 400, 0, 0, 0), (13, 13 * T, 400, 0, 0, 0)),
        cols(12, 15, f) + spawn((2, 22 * T, stand(f), 2001, 1, 6), (1, 26 * T, stand(f), 2002, 1, 7),
                                (3, 24 * T, 396, 2003, 0, 8)),
        cols(20, 23, f) + spawn((7, 30 * T, stand(f, 12), 2004, 0, 2), (8, 32 * T, stand(f, 12), 2005, 0, 3)),
        cols(33, 36, f) + act(2, 1),
        flag(1) + set_tiles((38, 18, 0), (38, 19, 0)),
        flags(6) + spawn((9, 42 * T, stand(f, 12), 2006, 0, 4),
                                              (10, 44 * T, stand(f, 12), 2007, 0, 5)),
        cols(36, 39, f) + spawn((14, 48 * T, 400, 2008, 0, 11), (4, 47 * T, 440, 2009, 0, 0)),
        cols(40, 44, f) + spawn((16, 50 * T, stand(f, 8), 2010, 1, 10), (17, 52 * T, 400, 2011, 0, 0)),
        cols(45, 47, f) + act(14, 10),
        cols(52, 56, f) + act(12, 16),
        cols(62, 66, f) + act(13, 1),
    ]
    return geo, trig, (5 * T, stand(f), 0)


def bosses(*things):
    """A hall with two of the bosses that do not end the game (the pool holds two at a time)."""
    f = 30
    return room(0, 79, 5, f), [EVERY + spawn(*things), cols(74, 76, f) + act(13, 1)], (5 * T, stand(f), 0)


def finale1():
    """The final boss (20) circles (1076, 312) once the player comes near; the jetpack takes
    the player up to it."""
    f = 20
    trig = [EVERY + spawn((20, 1076, 442, 0, 0, 0))]
    return room(1, 60, 5, f), trig, (5 * T, stand(f), 1)


def jetpack():
    """Fly over a wall too high to jump."""
    geo, trig, start = plain(0, 1, 30)
    return geo + [block(14, 6, 15, 11, 1)], trig, start


def multi(world, floor, ledges, start):
    """A hall for the challenge modes; GameManager puts the player and three enemies on the
    floor and the ledges in mode 1, the trigger file's start and end serve mode 2."""
    t = SOLID[world]
    geo = room(world, 60, floor - 22, floor) + [block(a, r, b, r, t) for a, b, r in ledges]
    return geo, [cols(52, 56, floor) + act(13, 1000)], start


LAYOUTS = {
    "academy1": academy1(), "finale1": finale1(),
    # the fist (6) and the dragon (15); the snake (19, on its own path) and the rail boss (18)
    "academy2": bosses((6, 20 * T, 588, 0, 0, 1), (15, 34 * T, 730, 0, 0, 2)),
    "academy4": bosses((19, 1272, 624, 0, 0, 3), (18, 72 * T, 600, 0, 1, 4)),
    "tutorialJETPACK": jetpack(), "tutorialSPACESHIP": plain(0, 2, 30),
    "tutorialSTANDARD": (plain(0)[0] + [block(10, 11, 11, 11, 1)],) + plain(0)[1:],
    "multi1": multi(0, 52, [(30, 34, 39), (48, 52, 38)], (672, stand(52), 0)),
    "multi2": multi(1, 35, [(5, 9, 32), (12, 15, 32), (31, 35, 29)], (432, stand(35), 0)),
}
def world(name):
    """The world whose tiles a level uses, as GameManager.loadSelectedLevel loads it."""
    for prefix, w in (("desert", 1), ("finale", 1), ("multi2", 1), ("industrial", 2), ("water", 3)):
        if name.startswith(prefix):
            return w
    return 0


PTRX = ["desert%d" % i for i in range(1, 7)] + ["industrial%d" % i for i in range(1, 7)] + ["water1", "water2"]
NAMES = (["academy%d" % i for i in range(1, 6)] + PTRX + ["water%d" % i for i in range(3, 7)]
         + ["finale1", "tutorialSTANDARD", "tutorialJETPACK", "tutorialSPACESHIP", "multi1", "multi2"])


def levels():
    for name in NAMES:
        geo, trig, (x, y, mode) = LAYOUTS.get(name) or plain(world(name))
        tiles("/%s.ptr_optb" % name, geo)
        triggers("/%s.%s" % (name, "ptrx" if name in PTRX else "ptr_optx"), trig, x, y, mode)


if __name__ == "__main__":
    for n, (fw, fh, k) in STRIPS.items():
        png("/%s.png" % n, fw * k, fh)
    for n, (w, h) in IMAGES.items():
        png("/%s.png" % n, w, h)
    lang()
    theme()
    levels()
