#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: flat single-colour PNGs, the
sprite files (format in runrun/Sprite.java), sou.bin with four silent MIDI sounds, and the level
and chunk files. Run from the project root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR = (0, 0, 0, 0)


def cell_pixels(width, height, rgba, border=0):
    """A flat block of one colour; with border, only a frame of that many px is coloured."""
    return [[CLEAR if border and border <= x < width - border and border <= y < height - border else rgba
             for x in range(width)] for y in range(height)]


def png(pixels):
    """Encodes rows of RGBA tuples as a PNG file."""
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in pixels)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    header = struct.pack('>IIBBBBB', len(pixels[0]), len(pixels), 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def sprite(name, cells, frames, actions):
    """cells: (width, height, rgba[, border]) packed left to right on one sheet; frames: (cell,
    offsetX, offsetY); actions: lists of (frame, duration)."""
    sheet_width = sum(c[0] for c in cells)
    sheet_height = max(c[1] for c in cells)
    pixels = [[CLEAR] * sheet_width for _ in range(sheet_height)]
    lefts = []
    left = 0
    for cell in cells:
        for y, row in enumerate(cell_pixels(*cell)):
            pixels[y][left:left + len(row)] = row
        lefts.append(left)
        left += cell[0]
    sheet = png(pixels)
    data = struct.pack('>i', len(sheet)) + sheet + struct.pack('>h', len(frames))
    for cell, offset_x, offset_y in frames:
        data += struct.pack('>6h', lefts[cell], 0, cells[cell][0], cells[cell][1], offset_x, offset_y)
    data += struct.pack('>h', len(actions))
    for steps in actions:
        data += struct.pack('>h', len(steps))
        for frame, duration in steps:
            data += struct.pack('>hh', frame, duration)
    write(name, data)


def steps(frame, count, duration=2):
    return [(frame, duration)] * count


def images():
    for name, size, colour in [
            ('abc.png', (100, 24), (40, 40, 40, 255)), ('menu.png', (176, 208), (120, 180, 230, 255)),
            ('story.png', (176, 208), (240, 230, 200, 255)), ('choosemap.png', (176, 208), (150, 200, 120, 255)),
            ('passall.png', (176, 208), (250, 200, 120, 255)), ('loading.png', (96, 32), (200, 200, 200, 255)),
            ('teachpane.png', (176, 42), (255, 255, 220, 255)), ('logo1.png', (100, 50), (230, 80, 60, 255)),
            ('greenbig.png', (20, 20), (40, 160, 40, 255)), ('redbig.png', (20, 20), (200, 40, 40, 255)),
            ('greensmall.png', (12, 12), (40, 160, 40, 255)), ('redsmall.png', (12, 12), (200, 40, 40, 255)),
            ('star.png', (16, 16), (250, 220, 0, 255)), ('cursor.png', (22, 24), (0, 0, 200, 255)),
            ('time_pane.png', (24, 208), CLEAR), ('UI.png', (176, 208), CLEAR),
            ('foot.png', (8, 8), (250, 250, 250, 255)), ('shenglizhu.png', (60, 60), (250, 200, 0, 255)),
            ('time_line.png', (6, 125), (60, 200, 60, 255))]:
        write(name, png(cell_pixels(size[0], size[1], colour)))


def sprites():
    sprite('menustring.bin', [(60, 14, (255, 255, 255, 255))], [(0, -30, -7)] * 35, [steps(0, 3)])
    sprite('key.bin', [(20, 10, (90, 90, 90, 255))], [(0, -10, -5)] * 4, [steps(0, 1)])
    sprite('help.bin', [(24, 24, (90, 90, 90, 255))], [(0, -12, 0)] * 5, [steps(0, 1)])
    faces = [(20, 20, c) for c in [(250, 220, 0, 255), (250, 150, 0, 255), (0, 200, 250, 255),
                                    (200, 100, 250, 255), (0, 220, 0, 255), (220, 0, 0, 255)]]
    sprite('face.bin', faces, [(i, -20, 0) for i in range(6)], [steps(i, 1) for i in range(6)])
    sprite('pane.bin', [(48, 48, (255, 255, 0, 255), 2)], [(0, 0, 0)], [steps(0, 4, 1), steps(0, 4, 1)])
    # Effects: 0 vanish (and vortex), 1 time-tile vanish, 2 goal, 3 time overlay, 4 unused, 5 and 6
    # small flashes.
    sprite('fun.bin', [(24, 24, (120, 120, 120, 255)), (24, 24, (250, 200, 0, 255)), (8, 8, (0, 200, 0, 255)),
                       (10, 10, (255, 255, 255, 255))],
           [(0, 0, 0), (1, 0, 0), (2, 8, 8), (3, 0, 0)],
           [steps(0, 4), steps(0, 4), steps(1, 2), steps(2, 4, 3), steps(3, 1), steps(3, 2), steps(3, 2)])
    # Hero: frames 0..53 the hero, 54..56 the goal pictures; action a shows frames 3a..3a+2.
    hero_actions = [[(3 * a + k, 2) for k in range(3)] for a in range(15)]
    hero_actions[6] = steps(18, 8)
    hero_actions[12] = steps(36, 1)
    sprite('hero.bin', [(12, 18, (30, 60, 220, 255)), (16, 16, (250, 200, 0, 255))],
           [(0, -6, -18)] * 54 + [(1, 4, 4)] * 3, hero_actions)
    # Maps: cell 0 path tile, 1 crumbling tile, 2 clear (edges and decorations), 3 and 4
    # background, 5 edge strip.
    for world, side, floating, background in [(1, 2, 4, [(60, 140, 60, 255), (70, 150, 70, 255)]),
                                              (2, 0, 4, [(40, 90, 160, 255), (50, 100, 170, 255)]),
                                              (3, 0, 0, [(30, 60, 140, 255), (40, 70, 150, 255), (50, 80, 160, 255)])]:
        cells = [(24, 24, (160, 110, 50, 255)), (24, 24, (110, 70, 30, 255)), (24, 24, CLEAR)]
        cells += [(24, 24, colour) for colour in background] + [(32, 24, (30, 30, 30, 255))]
        edge_cell = len(cells) - 1
        frames = [(0, 0, 0), (1, 0, 0), (2, 0, 0)] + [(3 + i, 0, 0) for i in range(len(background))] + [(edge_cell, 0, 0)]
        actions = [steps(0, 1) for _ in range(22)] + [steps(0, 3), steps(1, 3)] + [steps(2, 2) for _ in range(4)]
        actions += [steps(2, 2) for _ in range(side + floating)]
        if world == 3:
            actions += [[(3, 2), (4, 2), (5, 2)], steps(3, 1)]
        else:
            actions += [steps(3, 1), steps(4, 1)]
        actions += [steps(len(frames) - 1, 1), steps(len(frames) - 1, 1)]
        sprite('map%d.bin' % world, cells, frames, actions)


def midi(ticks):
    """A MIDI file of one track holding only rest: tempo 120, 96 ticks a beat."""
    value = ticks
    length = bytes([value & 0x7f])
    value >>= 7
    while value:
        length = bytes([0x80 | (value & 0x7f)]) + length
        value >>= 7
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + length + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    # 0 goal and 1 lost (one second), 2 menu and 3 level-select music (four seconds).
    clips = [midi(192), midi(192), midi(768), midi(768)]
    ends = []
    end = 0
    for clip in clips:
        end += len(clip)
        ends.append(end)
    write('sou.bin', struct.pack('>h', len(clips)) + b''.join(struct.pack('>i', e) for e in ends) + b''.join(clips))




# Level cells: one character a tile id (createTile's ids); G is the goal, put by readMap itself.
IDS = {'.': 100, '|': 0, 'r': 1, 'l': 2, 'R': 3, 'L': 4, '+': 5, 'V': 10, 'J': 11, 'G': 20,
       'S': 31, 'F': 32, 'T': 33, 'a': 41, 'b': 42, 'c': 43, 'd': 51, 'e': 52, 'f': 53,
       'g': 61, 'h': 62, 'i': 63, 'j': 71, 'k': 72, 'm': 73}

# Stored rows of each level, top to bottom (map rows 3 onward; rows 0-2 are the straight lead-in).
# Levels 2, 3 and 4 need a turn to connect the path (see the comments); level 1's path stays
# connected through the tutorial's two scripted turns.
LEVELS = {
    (1, 1): ['..|..', '..|..', '..||r', '..||l', '..|..', '..|..', '..|..', '..|..', '..G..'],
    # Turn counter-clockwise at column 2, row 8; left alone, the detour leaves too little time for
    # the tile above the gap to give way, and time runs out there.
    (1, 2): ['r.|..', 'VlrR.', 'R..|.', '..Ll.', '..|..', '..||.', '.....', '..G..'],
    # Turn clockwise at column 2, row 5; left alone, the hero runs off the speed tile.
    (1, 3): ['..|..', '..S..', '.....', '..||.', '..|..', '..|..', '..|..', '..|..', '..G..'],
    # Turn clockwise at column 2, row 6; left alone, the fragile tile gives way.
    (1, 4): ['..|..', '..|..', '..F..', '.....', '..||.', '..|..', '..|..', '..|..', '..G..'],
    (1, 5): ['..|..', '..+..', '..rR.', '...|.', '...T.', '...|.', 'r.Ll.', 'VR|..', 'l.|..', '..G..'],
    (2, 7): ['..|..', '..|..', '..J..', '.....', '..|..', '..|..', '..|..', '..|..', '..G..'],
    (2, 8): ['..|..', '..ai.', 'V..F.', 'r..|.', '..je.', '..|..', '..|..', '..G..'],
    (2, 9): ['..|..', '.md..', '.|..V', '.cg..', '..T..', '..|..', '..|..', '..G..'],
    (2, 10): ['..|..', '.kf..', '.|...', '.bh..', '..|..', 'V.S..', '..|..', '..G..'],
    (2, 11): ['..|..', '..+..', '..|..', '..J..', '.....', '..F..', '..|..', '..|..', '..G..'],
    (2, 12): ['..|.V', '..T..', '..ai.', '...|.', '...|.', '..je.', '..|..', '..G..'],
    (2, 13): ['..|..', '..S..', '..|..', '..J..', '.....', '..|..', '..+..', '..T..', '..|..', '..G..'],
    (3, 15): ['..|..', '..F..', '..|..', '.md..', '.|...', '.cg..', '..|..', '..G..'],
    (3, 16): ['..|..', '..J..', '.....', '..|..', '..T..', '..|..', '..|..', '..G..'],
    (3, 17): ['V.|..', '..|..', '..rR.', '...F.', '..Ll.', '..|..', '..|..', '..G..'],
    (3, 18): ['..|..', '..S..', '..ai.', '...|.', '...J.', '.....', '...|.', '..je.', '..|..', '..G..'],
    (3, 19): ['..|..', '..+..', '.kf..', '.T...', '.bh..', '..|.V', '..|..', '..G..'],
    (3, 20): ['..|..', '..T..', '..F..', '..J..', '.....', '..|..', '..S..', '..|..', '..G..'],
    (3, 21): ['r.|.l', '..|..', '..rR.', '...+.', '...T.', '..Ll.', '..|..', '..|..', '..G..'],
    (3, 22): ['..|..', '..S..', '..|..', '..J..', '.....', '..F..', '..+..', '..T..', '..|..', '..G..'],
}

# Chunk files: column 2 runs straight down through every row, so chunks join in any order; the
# sides hold curves that lead nowhere and vortexes away from the path.
CHUNK_PATH = '||S|F|T|+|||'
CHUNK_SIDES = ['r.', 'lR', 'V.', '.L', 'rg', '.j', 'dV', 'm.', 'ah', '.k', 'bi', 'l.', 'c.', 'e.', 'f.']


def level(rows):
    data = bytes([0, 0, 5, len(rows)])
    return data + bytes(IDS[rows[r][c]] for c in range(5) for r in range(len(rows)))


def chunk(number):
    rows = []
    for r in range(12):
        side = CHUNK_SIDES[(number * 7 + r * 3) % len(CHUNK_SIDES)]
        rows.append(side[0] + ('R' if (number + r) % 4 == 0 else '.') + CHUNK_PATH[(number + r) % 12]
                    + ('L' if (number + r) % 5 == 0 else '.') + side[1])
    return bytes(4) + bytes(IDS[rows[r][c]] for c in range(5) for r in range(12))


def levels():
    for (world, number), rows in LEVELS.items():
        write('%d-%d.bin' % (world, number), level(rows))
    for number in range(1, 21):
        write('c%d.bin' % number, chunk(number))
    for number in range(1, 31):
        write('g%d.bin' % number, chunk(number + 20))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    sprites()
    sounds()
    levels()
