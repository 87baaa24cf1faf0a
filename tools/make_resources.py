#!/usr/bin/env python3
"""Writes the game's resources into 006_Turrican/src/main/resources (see README).

Art is a blank placeholder: each image is one flat colour, sized so that the code's frame
maths works. /lang/en.lng holds the 160 strings that LevelData.loadLanguage reads.
/theme.mid is a short MIDI file (a rising scale) that the options' music entry plays.
Run from the project's root: python3 tools/make_resources.py
"""
import os, struct, zlib, hashlib

OUT = "006_Turrican/src/main/resources"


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
    "sf_TurricanCrouching": (24, 32, 1), "sf_TurricanJetpack": (24, 32, 3),
    "ss_TurricanSphere": (24, 32, 4), "ss_TurricanLaser": (8, 8, 4),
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


if __name__ == "__main__":
    for n, (fw, fh, k) in STRIPS.items():
        png("/%s.png" % n, fw * k, fh)
    for n, (w, h) in IMAGES.items():
        png("/%s.png" % n, w, h)
    lang()
    theme()
