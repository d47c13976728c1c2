#!/usr/bin/env python3
# Writes the game's data files and placeholder images into src/main/resources.
# Run from the project root: python3 tools/gendata.py
# Art is a plain placeholder: every image (or each frame of a grid) is one colour.
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

def u16(v): return struct.pack("<H", v & 0xFFFF)
def u32(v): return struct.pack("<I", v)

def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

def packed(entries):
    """A loadData file: int length, then a table of half-word offsets (seekIndex) and the entries."""
    table = 2 * len(entries)
    body, offsets = b"", []
    for e in entries:
        if isinstance(e, int):            # a plain number in the table (the track count of /maps)
            offsets.append(e)
            continue
        if (table + len(body)) % 2:
            body += b"\0"
        offsets.append((table + len(body)) // 2)
        body += e
    data = b"".join(u16(o) for o in offsets) + body
    return u32(len(data)) + data

# ---- packed images: width, height, palette size, flags, palette (R,G,B), one index a pixel ----
def image(w, h, palette, pixels, opaque=True):
    assert 93 + 3 * len(palette) + (w + 1) * h <= 4096, (w, h)
    return (u16(w) + u16(h) + u16(len(palette)) + u16(2 if opaque else 0)
            + b"".join(bytes(c) for c in palette) + bytes(pixels))

def plain(w, h, colour, opaque=True):
    return image(w, h, [(0, 0, 0), colour], [1] * (w * h), opaque)

def grid(fw, fh, colours, tiles_x, tiles_y=1):
    """A grid of frames, each frame one colour of its own."""
    w, h = fw * tiles_x, fh * tiles_y
    pix = [1 + (y // fh) * tiles_x + x // fw for y in range(h) for x in range(w)]
    return image(w, h, [(0, 0, 0)] + colours, pix)

# ---- PNG files ----
def png(name, w, h, colour):
    raw = b"".join(b"\0" + bytes(colour) * w for _ in range(h))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

MAIN_FONT = [6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 5, 6, 6, 5, 7, 6, 6, 5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 5, 5, 4]
NUMBER_FONT = [7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4]

def images():
    png("logo.png", 128, 128, (0, 0, 96))
    png("title.png", 128, 128, (128, 0, 0))
    png("back2.png", 128, 128, (32, 32, 48))
    png("pilots.png", 130, 128, (200, 170, 140))      # 5 x 4 portraits of 26 x 32
    png("hud1.png", sum(NUMBER_FONT), 7, (255, 255, 160))
    png("menu2.png", sum(MAIN_FONT), 6, (240, 240, 240))
    fuel = plain(6, 8, (255, 140, 0))
    write("menu", packed([plain(5, 5, (255, 255, 255)),
                          grid(9, 5, [(255, 255, 0)] * 2, 2),             # 1 scroll arrows: up, down
                          grid(5, 9, [(255, 255, 0)] * 2, 2),             # 2 page arrows: left, right
                          grid(8, 8, [(0, 200, 0), (200, 0, 0)], 2),      # 3 option icon
                          grid(100, 6, [(255, 200, 0), (64, 64, 64)], 1, 2),  # 4 progress bar: full, empty
                          plain(5, 5, (255, 255, 255))]))                 # 5 start marker
    write("hud", packed([fuel] * 7 + [
        grid(9, 9, [(80, 0, 0), (255, 0, 0)], 2),                          # 7 start lights: off, on
        grid(40, 12, [(255, 255, 0), (0, 220, 0)], 2),                     # 8 pit signs: stop, go
        grid(16, 16, [(0, 160, 255), (0, 160, 255), (255, 255, 255)], 3),  # 9 hints: left, right, finish
        fuel, fuel, fuel]))                                                # 12 fuel icon
    groups = [[(24, 48), (12, 24), (6, 12)], [(16, 16), (8, 8), (4, 4)]]  # trees, turn signs; near to far
    colours = [(0, 120, 0), (255, 220, 0)]
    env = [b"".join([u16(len(groups))] + [u16(len(g)) for g in groups])]
    for g, c in zip(groups, colours):
        env += [plain(w, h, c, False) for w, h in g]
    write("env", packed(env))
    team = [(220, 0, 0), (240, 240, 240), (0, 80, 255), (80, 80, 200), (160, 160, 160),
            (0, 160, 200), (0, 0, 120), (255, 255, 255), (255, 220, 0), (40, 40, 40)]
    palettes = [bytes((0, 0, 0) + c) for c in team]
    car = plain(40, 18, team[0], False)
    write("car", packed([car, car, car] + palettes))
    write("carO", packed(palettes + [plain(max(2, 40 - 4 * n), max(1, 18 - 2 * n), team[0], False)
                                     for n in range(10)]))

# ---- sine and angle tables ----
def tables():
    sin = [round(1024 * math.sin(2 * math.pi * i / 256)) for i in range(320)]
    acos = [0 if r >= 256 else min(255, round(math.acos(r / 256) * 256 / (2 * math.pi) * 4)) for r in range(512)]
    data = u16(len(sin)) + b"".join(struct.pack("<h", v) for v in sin) + u16(len(acos)) + bytes(acos)
    write("s", u32(len(data)) + data)

# ---- tracks ----
TRACKS = [   # name, corners (map units), fillet radius; the first edge is the start straight
    ("OVAL", [(80, 40), (860, 40), (860, 380), (80, 380)], 40),
    ("HILL", [(80, 40), (860, 40), (860, 380), (520, 380), (520, 200), (300, 200), (300, 380), (80, 380)], 30),
    ("DELTA", [(60, 40), (860, 40), (700, 380), (460, 160), (260, 380)], 30),
    ("HOOK", [(80, 40), (860, 40), (860, 220), (380, 220), (380, 380), (80, 380)], 30),
]
STEP = 24

def track_points(corners, radius):
    n, dense = len(corners), []
    for i in range(n):
        p0, p1, p2 = corners[i - 1], corners[i], corners[(i + 1) % n]
        a = math.atan2(p0[1] - p1[1], p0[0] - p1[0]); b = math.atan2(p2[1] - p1[1], p2[0] - p1[0])
        inn = ((b - a + math.pi) % (2 * math.pi)) - math.pi
        cut = radius / math.tan(abs(inn) / 2)
        s = (p1[0] + cut * math.cos(a), p1[1] + cut * math.sin(a))
        e = (p1[0] + cut * math.cos(b), p1[1] + cut * math.sin(b))
        for k in range(17):   # fillet from s to e
            t = k / 16
            dense.append(((1 - t) ** 2 * s[0] + 2 * t * (1 - t) * p1[0] + t * t * e[0],
                          (1 - t) ** 2 * s[1] + 2 * t * (1 - t) * p1[1] + t * t * e[1]))
    # the start straight begins at the end of the first corner's fillet; rotate so that it comes first
    dense = dense[16:] + dense[:16]
    pts, acc, prev = [dense[0]], 0.0, dense[0]
    ring = dense[1:] + dense[:1]
    for q in ring:
        seg = math.dist(prev, q)
        while acc + seg >= STEP:
            t = (STEP - acc) / seg
            prev = (prev[0] + t * (q[0] - prev[0]), prev[1] + t * (q[1] - prev[1]))
            pts.append(prev); seg = math.dist(prev, q); acc = 0.0
        acc += seg; prev = q
    if math.dist(pts[-1], pts[0]) < STEP / 2:
        pts.pop()
    pts = pts[13:] + pts[:13]            # segments count-13 .. count-1 and 0 .. 6 lie on the straight
    assert len(pts) <= 256
    return [(round(x), round(y)) for x, y in pts]

def maps():
    entries = [len(TRACKS)]
    for name, corners, radius in TRACKS:
        pts = track_points(corners, radius)
        data = u16(len(pts)) + u16(max(x for x, _ in pts)) + u16(400) + u16(max(y for _, y in pts))
        for x, y in pts:
            data += u16(x) + u16(y) + b"\0"
        entries.append(data)
    write("maps", packed(entries))

# ---- texts and menus ----
MESSAGES = []
def msg(s):
    if s not in MESSAGES:
        MESSAGES.append(s)
    return MESSAGES.index(s)

COMMON = ["CHOOSE YOUR TEAM", "DRIVER", "QUICK RACE", "CHAMPIONSHIP", "PRACTICE", "OPTIONS", "HELP",
          "POS", "DRIVER", "TEAM", "PTS",
          "ACCELERATE", "LEFT", "RIGHT", "PIT STOP", "BRAKE", "PRESS KEY FOR", "HELP",
          "CHAMPIONSHIP OVER", "ST", "ND", "RD", "TH", "TEAM", "LOADING",
          "FINISHED", "OUT OF FUEL", "RACE OVER", "PRESS ", "FOR PIT STOP", "QUIT RACE", "QUIT PRACTICE"]
HINTS = ["BRAKE BEFORE THE|CORNERS", "THE HAIRPIN IS|SLOW", "THREE SHARP|CORNERS", "WATCH YOUR FUEL|AND PIT IN TIME"]
HELP = [["STEER WITH LEFT AND", "RIGHT. UP OR FIRE", "ACCELERATES. DOWN", "BRAKES."],
        ["FUEL RUNS DOWN. IN", "THE PIT LANE BEFORE", "THE START LINE PRESS", "THE PIT KEY TO", "REFUEL."],
        ["A CHAMPIONSHIP HAS", "ONE RACE A TRACK.", "QUALIFY FIRST. THE", "TOP EIGHT SCORE", "10 8 6 5 4 3 2 1."],
        ["# SWITCHES THE VIEW.", "THE KEYS ARE SET IN", "THE OPTIONS."]]
TEAMS = ["FER", "BAR", "REN", "BMW", "MCL", "SAU", "RBL", "TOY", "JOR", "MIN"]

def item(title, target, flags=0, style=0):
    return ("i", title, target, flags, style)
def soft(title, target):                 # the right soft-key label
    return item(title, target, 1, 8)
def option(title, slot, options, target=-1, initial=0):
    return ("o", title, slot, options, target, initial)
def panel(title, target, question, confirm, cancel=0, flags=0, captions=("YES", "NO")):
    return ("p", title, target, question, confirm, cancel, flags, list(captions))

SECTIONS = {
    0: [item("QUICK RACE", 1), item("CHAMPIONSHIP", 6), item("PRACTICE", 2), item("OPTIONS", 3),
        item("HELP", 64), item("ABOUT", 5), soft("EXIT", 51)],
    1: [item("NEW RACE", 15), soft("BACK", 0)],
    2: [item("START", 74), soft("BACK", 54)],
    3: [option("SOUND", 0, ["OFF", "MUSIC", "EFFECTS"], initial=2), option("AUTO ACCELERATE", 1, ["ON", "OFF"]),
        option("HINTS", 3, ["ON", "OFF"]), option("LAPS", 4, ["2", "3", "5", "7"], initial=1),
        option("WEATHER", 7, ["RANDOM", "RAIN", "DRY"]), option("VIEW", 53, ["NORMAL", "COCKPIT"]),
        item("KEYS", 52), panel("RESET KEYS", -1, "RESET THE KEYS|TO DEFAULT.", 1), soft("BACK", 50)],
    4: [option("TEAM", 40, TEAMS, target=14), soft("BACK", 0)],
    5: [item("FASTEST 1", -1), item("VERSION 1.0", -1), soft("BACK", 54)],
    6: [panel("NEXT RACE", 11, "CHAMPIONSHIP OVER.|START A NEW ONE.", 9, flags=4),
        item("DRIVERS", 12), item("TEAMS", 7),
        panel("NEW CHAMPIONSHIP", 4, "THE RUNNING|CHAMPIONSHIP IS|LOST.", 9, flags=2), soft("BACK", 0)],
    7: [soft("BACK", 54)],
    8: [option("TRACK", 6, [t[0] for t in TRACKS], target=9), soft("BACK", 15)],
    9: [item("QUALIFY", 71), item("RANDOM GRID", 72), item("LAST PLACE", 73), soft("BACK", 54)],
    10: [item("CONTINUE", 76), item("OPTIONS", 3), panel("QUIT RACE", -1, "QUIT THE RACE.", 10), soft("BACK", 76)],
    11: [item("START", 71), soft("BACK", 6)],
    12: [item("PAGE 2", 13), soft("BACK", 6)],
    13: [item("PAGE 1", 12), soft("BACK", 6)],
    14: [option("DRIVER", 54, ["1", "2"], target=6), soft("BACK", 54)],
    15: [option("TEAM", 5, TEAMS, target=8), soft("BACK", 1)],
    20: [item("AGAIN", 74), soft("MENU", 0)],
    22: [item("CONTINUE", 76), item("OPTIONS", 3), panel("QUIT", -1, "QUIT PRACTICE.", 10), soft("BACK", 76)],
}

def menus():
    head, arrays = [], []
    def arr(strings):                  # a pointer to be patched to (count, message indices)
        arrays.append([msg(s) for s in strings]); head.append(("arr", len(arrays) - 1))
    def w(*vals): head.extend(vals)
    w(len(HELP))
    for page in HELP:
        arr(page)
    arr(COMMON); arr(HINTS)
    count = max(SECTIONS) + 1
    w(count)
    for sid in range(count):
        entries = SECTIONS.get(sid, [])
        w(len(entries))
        for e in entries:
            if e[0] == "i":
                _, title, target, flags, style = e
                w(-1, msg(title), 0, 0, style, target, flags)
            elif e[0] == "o":
                _, title, slot, options, target, initial = e
                w(-2, msg(title), 0, 0, 0, target, 0, 0); arr(options); w(initial, 1, slot, 0, 0, len(options), 0)
            else:
                _, title, target, question, confirm, cancel, flags, captions = e
                w(-3, msg(title), 0, 0, 0, target, 0, 0, 0, 0, msg(question)); arr(captions); w(confirm, cancel, flags)
    pos, where = len(head), []
    for a in arrays:
        where.append(pos); pos += 1 + len(a)
    data = b"".join(u16(where[v[1]]) if isinstance(v, tuple) else u16(v) for v in head)
    for a in arrays:
        data += u16(len(a)) + b"".join(u16(i) for i in a)
    write("menus", u32(len(data)) + data)

def texts():
    body = u32(len(MESSAGES)) + b"".join(bytes([len(s)]) + s.encode("ascii") for s in MESSAGES)
    write("text", u32(len(body)) + body)

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    assert sum(MAIN_FONT) == 244 and sum(NUMBER_FONT) == 66
    images(); tables(); maps(); menus(); texts()
