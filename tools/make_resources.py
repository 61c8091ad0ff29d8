#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ (the jar's root).

    python3 tools/make_resources.py

Python 3 standard library only; the output is the same on every run. All art is placeholder:
every image is one plain colour, and every anim frame is one plain rectangle of it. Music is
tiny MIDI.

Formats, as the reader code in GameCanvas.java / Sprite.java takes them (big-endian numbers):
  pak     loadResource: s8 count, one little-endian base-128 size per entry, then the entries.
  anim    loadAnimSet: records {u8 slot, u16 M, s16 modules[4M] (x,y,w,h), u8 F, u8 parts[F],
          s16 parts (module,dx,dy,transform) ..., u8 A, u8 steps[A], u8 frame[S], u8 duration[S],
          s8 (dx,dy)[S]}, ended by slot 0xFF. Sprite draws part p of a frame at
          (x + dx, y + dy) with its top-left corner; a step adds its dx, dy.
  strings readStringTable: s16 N, s16 len[N], then N UTF-8 strings of len[i] bytes.
  table   readTable: s16 columns, s16 rows, u8 kind per column (0 s8, 1 s16, 2 s32), then the
          values column by column.
  scene   runLoadStep step 10 (scene.pak entry = scene id): s8 map id (<0 = no map), s8 actor
          count, per actor {s8 kind (anim slot, T11 row), s8 image id (png<id>), s16 first
          animation, s16 x, s16 y, s16 attrs[16], s8 extra count, s16 extra[count]}.
  map     loadMap (/map<id>.bin): s8 layer count L, s8 tile.pak entry per layer, s16 cols, s16 rows,
          L x cols*rows s16 tiles (row-major, -1 = none), L x ceil(cols*rows/4) u8 2-bit
          transforms. Layers 0..L-3 background, L-2 overlay (over the sprites), L-1 collision
          (<0 walkable, >=0 wall).
  tiles   loadTiles (tile.pak): entry k is a PNG tileset of 16x16 tiles, chosen per layer.
  script  loadScript (script.pak entry = scene id): s16 E, s16 sprite[E], s8 kind[E], s8 flag[E],
          s16 length[E], s16 opcodes, s16 args (GameListener.argCounts per opcode).
To add content, edit the build_* functions below (or add one) and rerun.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# --------------------------------------------------------------------------------------------
# Generic writers
# --------------------------------------------------------------------------------------------
def png(w, h, rgb, band=None):
    """An indexed PNG of w x h in the one colour rgb (0xRRGGBB); band = (y, rgb2) paints the
    rows from y on in a second colour."""
    palette = [rgb] if band is None else [rgb, band[1]]
    raw = b''.join(b'\0' + bytes([1 if band and y >= band[0] else 0]) * w for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def varint(n):
    """Pak entry size: 7 bits at a time, low group first, high bit = more follows."""
    out = bytearray()
    while True:
        out.append((n & 0x7F) | (0x80 if n > 0x7F else 0))
        n >>= 7
        if not n:
            return bytes(out)


def pak(entries):
    assert len(entries) <= 127, 'the count is a signed byte'
    return bytes([len(entries)]) + b''.join(varint(len(e)) for e in entries) + b''.join(entries)


def strings(texts):
    """One string.pak entry."""
    data = [t.encode('utf-8') for t in texts]
    assert len(data) <= 4096 and all(0 < len(d) <= 8192 for d in data)
    return (struct.pack('>h', len(data)) + b''.join(struct.pack('>h', len(d)) for d in data)
            + b''.join(data))


def table(rows):
    """One db table; each column gets the smallest kind that holds its values."""
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    kinds, body = [], b''
    for c in range(cols):
        values = [r[c] for r in rows]
        lo, hi = min(values), max(values)
        kind, fmt = (0, 'b') if -128 <= lo and hi < 128 else (1, 'h') if -32768 <= lo and hi < 32768 else (2, 'i')
        kinds.append(kind)
        body += struct.pack('>%d%s' % (len(values), fmt), *values)
    return struct.pack('>hh', cols, len(rows)) + bytes(kinds) + body


def midi(notes, program=0, bpm=120, division=96):
    """A format-0 Standard MIDI file: notes = [(pitch or None for a rest, length in 16ths)]."""
    def vlq(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, (n & 0x7F) | 0x80)
        return bytes(out)
    tempo = 60000000 // bpm
    track = b'\0\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\0' + bytes([0xC0, program])
    rest = 0
    for pitch, length in notes:
        ticks = length * division // 4
        if pitch is None:
            rest += ticks
            continue
        track += vlq(rest) + bytes([0x90, pitch, 96]) + vlq(ticks) + bytes([0x80, pitch, 0])
        rest = 0
    track += vlq(rest) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


class Anim:
    """One anim.bin record: modules (x, y, w, h), frames = lists of parts (module, dx, dy,
    transform), animations = lists of steps (frame, duration, dx, dy)."""

    def __init__(self, size):
        self.size = size                  # (w, h) of the image the slot is drawn with
        self.modules, self.frames, self.anims = [], [], []

    def mod(self, w, h, x=0, y=0):
        m = (x, y, w, h)
        if m not in self.modules:
            self.modules.append(m)
        return self.modules.index(m)

    def frame(self, *parts):
        """parts: (w, h, dx, dy) plain rectangles, or (w, h, dx, dy, x, y) taken at x, y."""
        self.frames.append([(self.mod(p[0], p[1], *p[4:6]), p[2], p[3], 0) for p in parts])
        return len(self.frames) - 1

    def anim(self, *steps):
        """steps: (frame, duration[, dx, dy])."""
        self.anims.append([tuple(s) + (0, 0)[len(s) - 2:] for s in steps])

    def encode(self, slot):
        w, h = self.size
        assert len(self.frames) <= 255 and len(self.anims) <= 255
        for (x, y, mw, mh) in self.modules:
            assert 0 <= x and 0 <= y and x + mw <= w and y + mh <= h, (slot, x, y, mw, mh, w, h)
        for steps in self.anims:
            assert 0 < len(steps) <= 255 and all(s[0] < len(self.frames) for s in steps), slot
        parts = [p for f in self.frames for p in f]
        steps = [s for a in self.anims for s in a]
        return (struct.pack('>BH', slot, len(self.modules))
                + b''.join(struct.pack('>4h', *m) for m in self.modules)
                + bytes([len(self.frames)] + [len(f) for f in self.frames])
                + b''.join(struct.pack('>4h', *p) for p in parts)
                + bytes([len(self.anims)] + [len(a) for a in self.anims])
                + bytes(s[0] for s in steps) + bytes(s[1] for s in steps)
                + b''.join(struct.pack('>bb', s[2], s[3]) for s in steps))


# --------------------------------------------------------------------------------------------
# Images (one colour each) and their anim slots
# --------------------------------------------------------------------------------------------
HERO_COLOURS = [0xD03030, 0x30A040, 0x3060D0, 0x9040B0]
IMAGES = {                                # resource name -> (w, h, colour)
    'png0': (16, 24, HERO_COLOURS[0]), 'png1': (16, 24, HERO_COLOURS[1]),
    'png2': (16, 24, HERO_COLOURS[2]), 'png3': (16, 24, HERO_COLOURS[3]),
    'png4': (32, 32, 0x2A4A8A),           # UI sheet: window borders, icons, digits
    'png5': (32, 32, 0xE07020),           # battle effect sprites
    'png32': (12, 12, 0xF0F0F0),          # balloon over an actor (Sprite.shadow)
    'png35': (16, 8, 0xF0D020),           # marker under actors whose attrs[2] == 1
    'loading.png': (80, 8, 0x40C0E0),     # loading bar
}
# Scene actor images (png<imageId>, all drawn through the generic 16x16 anim slots). Image ids
# are stable; ids 8..31 are kept for scene actors (4 UI, 5 battle, 32 balloon, 35 marker and
# 87..113 battle units are taken).
ACTOR_IMAGES = {
    8: (16, 16, 0xE0C080),    # villager (scene 0 actor 0); also the invisible exit triggers
    9: (16, 16, 0x40B0B0),    # shopkeeper (scene 0 actor 1)
    10: (16, 16, 0xA06020),   # chest (scene 0 actor 2)
    11: (16, 16, 0xC04080),   # fighter A, a battle that may be lost (scene 0 actor 3)
    12: (16, 16, 0x602080),   # fighter B, a battle that must be won (scene 0 actor 4)
    13: (16, 16, 0xE0E060),   # farmer (scene 1 actor 1)
    14: (16, 16, 0x808080),   # wandering stranger (scene 1 actor 2)
    15: (16, 16, 0xF0E0B0),   # notice board at the south gate (scene 0 actor 6)
}
for _i, _img in ACTOR_IMAGES.items():
    IMAGES['png%d' % _i] = _img
# Battle units. Every battle unit is a Sprite of anim slot 87 (loader step 16: actors[slot] =
# new Sprite(87, 87, -1)) whose image is swapped: png(87 + T0[enemy][0]) for an enemy (battle
# setup step 5/8), png(110 + hero image) for a hero (steps 6/7). So every one of these images
# must hold slot 87's modules (24 x 32). Slots 88..113 get the same record in case code uses them.
UNIT_SIZE = (24, 32)
ENEMY_IMAGES = {0: 0x70A030, 1: 0xA03070}     # T0 column 0 -> png87 + it
for _i, _c in ENEMY_IMAGES.items():
    IMAGES['png%d' % (87 + _i)] = UNIT_SIZE + (_c,)
for _i, _c in enumerate(HERO_COLOURS):        # png110 + hero (heroes[i].imageIndex = i)
    IMAGES['png%d' % (110 + _i)] = UNIT_SIZE + (_c,)
PORTRAIT_SIZE = (60, 60)                     # portrait.pak entries 0..5 (anim slots 120..125)
PORTRAIT_COLOURS = [0xD05050, 0x50B060, 0x5070D0, 0xA060C0, 0xE0C080, 0x40B0B0]
BATTLE_BACKGROUNDS = [(240, 250, 0x305030)]  # battle.pak entry = battleLevel (anim slot 119 + it)
TILESETS = [                                 # tile.pak entries (16x16 tiles, one tile each)
    (16, 16, 0x6A9A4A),                      # 0: village ground
    (16, 16, 0x5A4030),                      # 1: walls, houses, fences
    (16, 16, 0x8AB05A),                      # 2: field grass
]
SPLASH = (240, 330, 0x203060, (320, 0xE0C070))  # /splashAnim, the title sheet: background, band


def generic_anim(size, frames=32, anims=20, dx=-8, dy=-16):
    """One 16x16 module drawn with its bottom centre at the position; one-step animations."""
    a = Anim(size)
    for _ in range(frames):
        a.frame((16, 16, dx, dy))
    for i in range(anims):
        a.anim((i % frames, 4))
    return a


def hero_anim(size):
    """Heroes (slots 0..3): the 16x24 body, its bottom centre at the position. Animations 0..3
    stand, 4..11 walk (a step up and down), 12..19 stand."""
    a = Anim(size)
    a.frame((16, 24, -8, -18))
    a.frame((16, 24, -8, -19))
    for _ in range(4):
        a.anim((0, 1))
    for _ in range(8):
        a.anim((0, 3), (1, 3))
    for _ in range(8):
        a.anim((0, 1))
    return a


def ui_anim(size):
    """Slot 4, the UI sheet (iconSprite, hudRight, SceneNode tiles): 255 frames."""
    a = Anim(size)
    for _ in range(255):
        a.frame((12, 12, 0, 0))                       # default: a 12x12 icon
    for f in range(15):                               # window borders: corner, edges (0..14)
        a.frames[f] = [(a.mod(8, 8), 0, 0, 0)]
    for base in (41, 53, 65, 77, 89, 229):            # digits of drawSignedNumber: 6x9 blocks
        for f in range(base - 2, base + 10):
            a.frames[f] = [(a.mod(6, 9), 0, 0, 0)]
    a.anim((76, 4), (76, 4, 0, 2))                    # 0: pointer over a tab row
    a.anim((75, 4), (75, 4, 0, -2))
    a.anim((25, 4), (25, 4, 2, 0))
    a.anim((79, 1))                                   # 3: hudRight, drawn at (215, 301)
    for _ in range(4, 8):
        a.anim((0, 1))
    return a


def splash_anim(size):
    """Slot 7, /splashAnim (title). Animation 0 is the splash of state 5: frame 0 (empty),
    frames 1..14 wipe the background down, frame 15 (the background, also drawn by
    drawTitleMenu) ends it; it does not loop (Sprite(7, 7, 0, img, false)), so state 5 moves to
    state 7. The background covers the whole 240x320 screen, so each frame draws over the last
    entry; the frames drawn on it are cut from the sheet's band of a second colour (y 320..329).
    Frames 16..22 are the title menu entries 0..6 (drawn centred at 120, 290): a bar
    8 * (n + 1) wide for entry n; 23 is a spare. 24/25 the highlight of animation 2 (played when
    the cursor moves), 26 the right arrow (drawn at 155, 285), 27 the left arrow (drawn at 75,
    285)."""
    a = Anim(size)
    a.frames.append([])                                           # 0: nothing
    for k in range(1, 15):
        a.frame((240, 320 * k // 15, 0, 0))
    a.frame((240, 320, 0, 0))                                     # 15
    for n in range(8):                                            # 16..23
        a.frame((8 * (n + 1), 6, -4 * (n + 1), -3, 0, 320))
    a.frame((70, 2, -35, 6, 0, 320))                              # 24
    a.frame((60, 2, -30, 6, 0, 320))                              # 25
    a.frame((8, 10, 0, 0, 0, 320))                                # 26: right arrow
    a.frame((8, 10, 0, 0, 0, 320))                                # 27: left arrow
    a.anim((0, 1), *[(k, 2) for k in range(1, 15)], (15, 10))
    a.anim((15, 1))
    a.anim((24, 3), (25, 3), (24, 3))
    return a


def loading_anim(size):
    """Slot 6, /loading.png at (120, 240): a bar that grows over 8 steps and stays full."""
    a = Anim(size)
    for k in range(1, 9):
        a.frame((10 * k, 8, -5 * k, -4))
    a.anim(*[(k, 2) for k in range(8)])
    return a


def balloon_anim(size):
    """Slot 32 (an actor's attached sprite, animation = attrs[11]): a balloon over the head."""
    a = Anim(size)
    a.frame((12, 12, -6, -36))
    a.frame((8, 8, -4, -32))
    for _ in range(8):
        a.anim((1, 2), (0, 20))
    return a


def marker_anim(size):
    """Slot 35 (/png35): drawn under an actor, at its position."""
    a = Anim(size)
    a.frame((16, 4, -8, 4))
    a.frame((12, 4, -6, 4))
    a.anim((0, 6), (1, 6))
    return a


def battle_bg_anim(size):
    """Slot 119 (+ battleLevel): the battle background, drawn with its top-left corner at the
    shake offset (cursorSprite2.paint(g, offsetX, moveCost)), 240x250 above the status box."""
    a = Anim(size)
    a.frame((size[0], size[1], 0, 0))
    a.anim((0, 1))
    return a


def portrait_anim(size):
    """Slots 120..125, portraits (mediaItems[i] = Sprite(120 + i), image = portrait.pak entry i).
    openDialog puts the sprite at x 0 / 120 / 240 (side 0 / 1 / 2) and y = top of the dialog
    box, and side 0 adds 4 to the animation. So animation 0, 2, 3 draw the portrait with its
    bottom-right corner at the position (side 2), 1 bottom-centre (side 1), and 4..7 bottom-left
    (side 0, script anim 0..3). Frame 1 (a 1 px bob) makes the talking animation."""
    w, h = size
    a = Anim(size)
    a.frame((w, h, -w, -h))             # 0: right
    a.frame((w, h, -w, -h - 1))         # 1
    a.frame((w, h, -w // 2, -h))        # 2: centre
    a.frame((w, h, -w // 2, -h - 1))    # 3
    a.frame((w, h, 0, -h))              # 4: left
    a.frame((w, h, 0, -h - 1))          # 5
    for base in (0, 2, 0, 0, 4, 4, 4, 4):
        a.anim((base, 8), (base + 1, 8))
    return a


def battle_unit_anim(size):
    """Slots 87..113: a battle unit, bottom centre at its place. Animations (as the battle code
    plays them): 0 stand (loops), 1 attack, 2..4 skill (2 + T3 column 13), 5 hit, 6 defend,
    7 evade, 8 dead, 9 weak (HP <= max/3), 10 hit while defending, 11 victory, 12..19 spare."""
    w, h = size
    a = Anim(size)
    a.frame((w, h, -w // 2, -h))                      # 0 stand
    a.frame((w, h - 1, -w // 2, -h + 1))              # 1 breathe
    a.frame((w - 4, h, -w // 2 + 2, -h))              # 2 narrow (swing)
    a.frame((w, 8, -w // 2, -8))                      # 3 lying
    a.frame((w, h - 8, -w // 2, -h + 8))              # 4 crouch
    a.frame((w - 8, h - 8, -w // 2 + 4, -h + 4))      # 5 small (hit, cast)
    a.anim((0, 6), (1, 6))                                        # 0
    a.anim((2, 2), (0, 2, -6, 0), (2, 2, -6, 0), (0, 2, 12, 0))   # 1
    for _ in range(3):                                            # 2..4
        a.anim((5, 3), (0, 3), (5, 3), (0, 3))
    a.anim((5, 2, 3, 0), (0, 2, -6, 0), (5, 2, 3, 0))             # 5
    a.anim((4, 4), (4, 4))                                        # 6
    a.anim((0, 2, 0, -6), (0, 2, 0, 6))                           # 7
    a.anim((3, 4))                                                # 8
    a.anim((4, 8), (0, 8))                                        # 9
    a.anim((4, 2, 2, 0), (4, 2, -2, 0))                           # 10
    a.anim((0, 3, 0, -4), (0, 3, 0, 4))                           # 11
    for _ in range(12, 20):
        a.anim((0, 1))
    return a


def battle_effect_anim(size):
    """Slot 5 (png5): the six hit-effect sprites over the units (GameCanvas.unitEffects[]) and the
    centre one (groupEffect); animation 16 death, 17 hit, any other = T12 op 3's arg. Centred over the unit's
    place; no loop (Sprite(5, 5, -1, img, false))."""
    w, h = size
    a = Anim(size)
    a.frame((w, h, -w // 2, -h))
    a.frame((w * 3 // 4, h * 3 // 4, -w * 3 // 8, -h * 7 // 8))
    a.frame((w // 2, h // 2, -w // 4, -h * 3 // 4))
    for _ in range(20):
        a.anim((2, 2), (1, 2), (0, 2), (1, 2))
    return a


def build_anims():
    """A record for every slot 0..125. Slots without a shipped image use 16x16 modules, so their
    images (later) must be at least 16x16."""
    slots = {}
    for s in range(126):
        slots[s] = generic_anim((16, 16), dx=0 if s >= 119 else -8, dy=0 if s >= 119 else -16)
    for s in range(4):
        slots[s] = hero_anim(IMAGES['png%d' % s][:2])
    slots[4] = ui_anim(IMAGES['png4'][:2])
    slots[5] = battle_effect_anim(IMAGES['png5'][:2])
    for s in range(87, 114):
        slots[s] = battle_unit_anim(UNIT_SIZE)
    slots[6] = loading_anim(IMAGES['loading.png'][:2])
    slots[7] = splash_anim(SPLASH[:2])
    slots[32] = balloon_anim(IMAGES['png32'][:2])
    slots[35] = marker_anim(IMAGES['png35'][:2])
    # Slot 119 + battleLevel is the battle background; 120..125 are the portraits, so only
    # battle.pak entry 0 (slot 119) can be used without clashing with portrait 0's slot.
    slots[119] = battle_bg_anim(BATTLE_BACKGROUNDS[0][:2])
    for s in range(120, 126):
        slots[s] = portrait_anim(PORTRAIT_SIZE)
    return b''.join(slots[s].encode(s) for s in range(126)) + b'\xff'


# --------------------------------------------------------------------------------------------
# Texts (string.pak entry 0 = global ids; entry s + 1 = scene s)
# --------------------------------------------------------------------------------------------
GLOBAL_TEXT_COUNT = 2200
SCENE_COUNT = 55
TEXTS = {
    # sound question, state 4 (drawSoundChoice); 1971/1972 also label the yes/no windows (kind 2)
    1997: '是否开启声音？', 1971: '是', 1972: '否',
    # load list (kind 16) and save list (kind 17): empty slot, confirm, saving
    1993: '无存档', 1920: '读取该进度？', 1921: '覆盖该进度？', 1922: '保存到此处？',
    1923: '保存成功！', 1924: '正在保存…',
    # save row of the System tab where the scene forbids saving (variable 17 != 1)
    2013: '此处无法存档',
    # exit window (kind 2 on the title)
    1964: '确定退出游戏吗？',
    # game-over card (state 14)
    2006: '胜败乃兵家常事，请重新来过', 2035: '确定',
    # right soft-key label of the shop windows
    2036: '返回',
    # sound window (kind 4): title, prompt, then the two choices (cursor 0 = on)
    2044: '声音设置', 2045: '请选择：', 2046: '开启声音', 2047: '关闭声音',
    # quest log (KEY 7, SceneNode kind 34): title, tab 0 (the first quest), tab 1 (the others),
    # and the text shown when a tab has nothing
    2031: '任务', 2032: '当前', 2033: '其他', 1928: '暂无任务',
    # scrolling text (op 7 with portrait 6): left corner (hold to speed up), right corner (skip)
    1998: '加速', 1999: '跳过',
    # battle: attack banner, messages (skill list empty, item bag empty, no MP, escape ok /
    # failed / not allowed, no target, skill not learned, not enough gold), result texts
    1990: '攻击', 1974: '没有可用的技能', 1975: '没有可用的道具', 1976: '魔法不足',
    1978: '全军覆没……', 1979: '战斗失败', 1980: '逃跑成功！',
    1981: '逃跑失败！', 1982: '这场战斗无法逃跑！', 1918: '没有可选的目标', 1946: '还未学会此技能',
    # the win's notices (runActionQueue): title 1977; hero name 2008 + hero, then exp 1983, level
    # 1986, skill learned 1987 / learnable 1988 (kinds 10, 11, 14); item 1984 name 1989 count and
    # gold 1985 (kind 9); max level 1939 (kind 54); skill upgradeable 1948 (kind 50); score 2084
    1977: '战斗结果', 1983: '获得经验', 1986: '升到等级', 1987: '学会了', 1988: '可以学习',
    1984: '获得', 1989: '×', 1985: '获得金钱', 1939: '已达等级上限', 1948: '有技能可以升级', 2084: '得分',
    2008: '亚伦', 2009: '莉娜', 2010: '巴克', 2011: '米娅',
    1937: '金钱不足',
    # shop (kind 43) and the menus' lists: column heads (item, price), quantity titles (buy / sell),
    # total, cannot be sold
    2038: '物品', 2040: '价格', 2003: '购买数量', 2004: '出售数量', 2005: '金额', 1949: '该物品不能出售',
}
ITEM_NAMES = ['药水', '高级药水', '解毒草']                    # 0 + id (descriptions 18 + id)
ITEM_DESC = ['恢复50点生命', '恢复20%生命', '解除中毒']
SKILL_NAMES = ['火球', '烈焰', '治疗', '秘术', '撕咬', '空']    # 1779 + id (and 1112 + id)
SKILL_DESC = ['火焰伤害', '强力火焰伤害', '恢复生命', '无法使用', '野兽的撕咬', '空']   # 1221 + id
ENEMY_NAMES = ['史莱姆', '野狼', '魔王', '小虫']                # 1444 + enemy id
for _base, _names in ((0, ITEM_NAMES), (18, ITEM_DESC), (1779, SKILL_NAMES), (1112, SKILL_NAMES),
                      (1221, SKILL_DESC), (1444, ENEMY_NAMES)):
    TEXTS.update((_base + _i, _t) for _i, _t in enumerate(_names))
# Gear names (weapons 36 + id, armour 706 + id, accessories 866 + id) and descriptions (371 + id,
# 786 + id, 950 + id), as the shop lists and its caption show them
for _base, _names in ((36, ['铜剑', '铁剑']), (706, ['布衣', '皮甲']), (866, ['护身符', '力量戒指']),
                      (371, ['攻击+3', '攻击+8']), (786, ['防御+2', '防御+6']), (950, ['生命+20', '生命+50'])):
    TEXTS.update((_base + _i, _t) for _i, _t in enumerate(_names))
# Quests: opcode 26 toggles quest id q in the log (list listHeads[10]); the log shows text 1726 + q
# (drawn 7 characters a line, so keep punctuation off a line start). Ids are stable; see the
# scene notes below for who adds and removes each.
QUESTS = [
    '村里人说田野的农夫有麻烦了，快去田野找他。',     # 0 villager -> farmer
    '农夫的委托：找到在田野东边游荡的旅人。',         # 1 farmer -> farmer (reward)
    '村口告示：田野有野兽出没，出村要小心。',         # 2 notice board (stays)
    '旅人想去村子看看，带他回村。',                   # 3 stranger -> village arrival
]
TEXTS.update((1726 + q, t) for q, t in enumerate(QUESTS))
# Paid store: entry id i has name 1888 + i and description 1902 + i (T13 row i); price
# texts 2074 + T13[i][8] - 1 (2077 only for a free entry), then the payment window's texts.
STORE_NAMES = ['超值礼包', '等级提升', '金钱袋', '金币宝箱', '饰品礼包', '冒险者礼包', '原地复活',
               '必杀技', '金钱加倍', '神行靴', '备用', '备用', '备用', '必杀技']
STORE_DESC = ['多种超值道具', '全队等级提升5级', '获得1000金钱', '获得3000金钱', '获得三件饰品',
              '获得5点奖励点数，经验加倍', '全队满状态复活', '对敌人施放强力必杀技', '战斗获得的金钱加倍',
              '按9键切换特殊移动', '暂无', '暂无', '暂无', '对敌人施放强力必杀技']
TEXTS.update((1888 + _i, _t) for _i, _t in enumerate(STORE_NAMES))
TEXTS.update((1902 + _i, _t) for _i, _t in enumerate(STORE_DESC))
TEXTS.update({2073: '已达购买上限', 2074: '资费1元', 2075: '资费2元', 2076: '资费3元', 2077: '免费',
              2078: '正在处理，请稍候…', 2079: '购买成功！', 2080: '购买失败', 2081: '已自动保存',
              2082: '全队复活了！', 1936: '需要特殊道具，请到商城购买', 2091: '没有特殊道具'})
LOADING_TIPS = [                                  # 2015..2030: drawn 11 characters a line
    '按5键可以和人物对话。', '左软键打开游戏菜单。', '记得经常保存进度。', '等级越高能力越强。',
    '装备可以在菜单中升级。', '战斗前先补满生命。', '施放技能需要魔法。', '宝箱里可能有好东西。',
    '商店可以买卖道具。', '逃跑并不总能成功。', '按7键可以查看任务。', '多和村民聊聊天吧。',
    '战斗胜利可获得金钱。', '有些技能可以升级。', '异常状态要及时治疗。', '右软键打开道具商城。',
]
HELP = [                                          # 2048..2059 (kind 5), centred lines
    '操作说明', '方向键/2468：移动', '5键/确认键：对话调查', '左软键：游戏菜单', '右软键：道具商城',
    '7键：任务日志', '9键：特殊移动', '0键：战斗中商店', '菜单中上下键选择', '左软键/5键：确定',
    '右软键：返回', '祝您游戏愉快！',
]
ABOUT = [                                         # 2060..2071 (kind 6), centred lines
    '关于游戏', '类型：角色扮演', '版本：1.0', '平台：MIDP 2.0', '屏幕：240×320', '图像：占位图',
    '音乐：占位曲', '资源：工具生成', '仅供测试使用', '感谢您的支持', '祝您游戏愉快', '右软键返回',
]


def build_strings():
    texts = dict(TEXTS)
    for base, lines in ((2015, LOADING_TIPS), (2048, HELP), (2060, ABOUT)):
        texts.update((base + i, t) for i, t in enumerate(lines))
    glob = [texts.get(i, '文本%d' % i) for i in range(GLOBAL_TEXT_COUNT)]
    return pak([strings(glob)] + [strings(SCENES[i].texts if i in SCENES else []) for i in range(SCENE_COUNT)])


# --------------------------------------------------------------------------------------------
# Database (db.pak entry 0: 14 tables, read in this order by loadDatabase)
# --------------------------------------------------------------------------------------------
def hero_levels():
    """T1: 4 heroes x 99 levels. Row: learned skill (-1 none), -, -, total exp (strictly
    increasing), max HP, max MP, attack, magic, defence, crit %, evade %, speed, attack delay."""
    base = [(100, 10, 20, 6, 8), (50, 20, 9, 11, 6), (70, 5, 14, 4, 10), (45, 25, 7, 14, 5)]
    rows = []
    for hero, (hp, mp, atk, mag, dfn) in enumerate(base):
        for l in range(99):
            skill = [{0: 0}, {0: 2}, {2: 0}, {0: 2, 4: 0}][hero].get(l, -1)
            rows.append([skill, 0, 0, 20 * l * (l + 1), hp + 12 * l, mp + 4 * l, atk + 2 * l,
                         mag + 2 * l, dfn + l, 5, 5, 10 + l // 10, SCRIPT_HERO_ATTACK])
    return rows


# Battle animation scripts (T12 rows). The action's row is its "delay" column: T1 column 12
# (hero attack; level-0 row of the hero), T0 column 26 (enemy attack), T3 column 17 (skill),
# T2 column 12 (item) (handleTargetInput -> currentScene.scriptId). A row is (time, op, arg) triples
# run by handleScript: op 0 hit every target (arg = percent of the effect), 1 hide render bit 1
# for arg frames, 2 screen shake for arg frames, 3 hit-effect animation arg on the targets
# (slot 5 sprites), 4 end (must be reached); other ops are ignored (9 below = padding).
SCRIPT_HERO_ATTACK, SCRIPT_ENEMY_ATTACK, SCRIPT_SKILL, SCRIPT_ENEMY_SKILL, SCRIPT_ITEM, SCRIPT_HEAL = 1, 2, 3, 4, 5, 6
BATTLE_SCRIPTS = {
    0: [0, 0, 100, 2, 9, 0, 2, 9, 0, 2, 4, 0],                        # fallback: hit at once
    SCRIPT_HERO_ATTACK: [0, 3, 17, 6, 0, 100, 6, 9, 0, 14, 4, 0],
    SCRIPT_ENEMY_ATTACK: [0, 3, 17, 6, 0, 100, 6, 9, 0, 14, 4, 0],
    SCRIPT_SKILL: [0, 3, 1, 8, 2, 6, 10, 0, 100, 18, 4, 0],
    SCRIPT_ENEMY_SKILL: [0, 3, 2, 8, 2, 6, 10, 0, 100, 18, 4, 0],
    SCRIPT_ITEM: [0, 3, 3, 6, 0, 100, 6, 9, 0, 12, 4, 0],
    SCRIPT_HEAL: [0, 3, 4, 6, 0, 100, 6, 9, 0, 12, 4, 0],
}
BATTLE_MUSIC = 1                              # sfx1; scene inits set it with music(1, 1)


# T13 paid store entries (applyEvent, updateStoreList, handleMenuKeys): 0 category (-1 top
# list, else the id of the category row it sits under; -2 never listed), 1..6 (effect, value)
# x 3 (15 unused; 14 +N levels, 10/11/12 accessory 63/66/69, 6 gold, 7 full heal and revive,
# 8 battle special skill (T3 row), 9 bonus points, other = variable effect := value), 7 count
# (0 = a category row), 8 limit and price units (amount col 8 x col 7 x 10), 9 1 = text 2081.
# The first effect type is also the variable read by the free-grant branch (-1 there makes
# the entry free): keep it a type whose variable is never -1. Item 13 is the code's free
# fallback of 7 when charging is off (variable 3 <= 0): never list it. Scripts add entries
# with opcode 56 kind 8 (store() below).
STORE_ITEMS = [
    [-1, 15, 0, 15, 0, 15, 0, 0, 1, 0],          # 0 category: 1 and 8 sit under it
    [0, 14, 5, 15, 0, 15, 0, 1, 2, 0],           # 1 all heroes +5 levels
    [-1, 6, 1000, 15, 0, 15, 0, 1, 1, 0],        # 2 1000 gold
    [-1, 6, 3000, 15, 0, 15, 0, 1, 2, 1],        # 3 money pack (kind 55 "not enough gold")
    [-2, 10, 0, 11, 0, 12, 0, 1, 3, 0],          # 4 accessories (T9 has no rows 63..69: unlisted)
    [-2, 9, 5, 0, 2, 15, 0, 1, 1, 0],            # 5 story offer (opcode 55 sub 6): points, exp x2
    [-2, 7, 0, 15, 0, 15, 0, 1, 1, 0],           # 6 revive in battle
    [-2, 8, 1, 15, 0, 15, 0, 1, 1, 0],           # 7 battle special: skill 1
    [0, 1, 2, 15, 0, 15, 0, 1, 1, 0],            # 8 gold multiplier x2
    [-1, 4, 1, 15, 0, 15, 0, 1, 1, 0],           # 9 the special movement (key 9 reads variable 4)
] + [[-2, 15, 0, 15, 0, 15, 0, 1, 1, 0] for _ in range(3)] + [
    [-2, 8, 1, 15, 0, 15, 0, 1, 1, 0],           # 13 free fallback of 7 (charging off only)
]


def build_db():
    # T0 enemies. 13..18 = (skill id, weight %) x 3; 19..24 = (drop id, chance %) x 3; 25 HP bar
    # y offset; 26 attack script row; 27 status immunity; 28..36 (effect, resist %, chance %)
    # x 3, 36 also the physical resist. computeAttackDamage reads T0[target.heroValues[22]][36]
    # even when the target is a hero (index = hero number), so T0 keeps at least 4 rows.
    def enemy(img, lvl, gold, exp, score, hp, mp, atk, mag, dfn, speed, skills=(), drops=((0, 30),)):
        sk = list(skills) + [(-1, 0)] * (3 - len(skills))
        dr = list(drops) + [(-1, 0)] * (3 - len(drops))
        return ([img, lvl, gold, exp, score, hp, mp, atk, mag, dfn, 5, 5, speed]   # 0..12
                + [v for p in sk for v in p] + [v for p in dr for v in p]          # 13..24
                + [40, SCRIPT_ENEMY_ATTACK, 0] + [0] * 9)                          # 25..36
    # T3 skills: 0 target side (0 ally, 1 enemy, 2 self), 1 target count, 3 cost (MP, <0 gold),
    # 4..12 (effect, value, chance %) x 3 (12 is also the next-level row), 13 animation 2 + v,
    # 15 where the user stands (0 home, 1 by the target, 2 centre), 17 script row, 18 level
    # (0 = not usable, text 1946), 19 hero level needed, 20 upgrade gold. Row id + 1 is read, so
    # a spare last row. Raising a skill (field menu, skills tab) to its next row costs that row's
    # 19 (level) and 20 (gold).
    skill = lambda tgt, count, mp, eff, val, nxt, lvl, req, gold, anim=0, pos=1, script=SCRIPT_SKILL: [
        tgt, count, 0, mp, eff, val, 100, 0, 0, 0, 0, 0, nxt, anim, 0, pos, 0, script, lvl, req, gold]
    gear = lambda stat, bonus, buy, lvl, nxt, rank: [
        stat, bonus, 8, 0, 8, 0, buy, buy // 2, lvl, 15, nxt, rank]
    width = max(len(r) for r in BATTLE_SCRIPTS.values())
    scripts = [BATTLE_SCRIPTS.get(i, BATTLE_SCRIPTS[0]) for i in range(16)]
    assert all(len(r) == width and r[-2] == 4 for r in scripts)
    tables = [
        [enemy(0, 1, 10, 10, 1, 30, 10, 8, 6, 0, 5, skills=[(4, 30)]),                   # T0 0 slime
         enemy(1, 3, 25, 30, 2, 60, 20, 12, 8, 2, 8, skills=[(4, 50)], drops=((1, 50),)),  # 1 wolf
         enemy(1, 9, 0, 0, 0, 999, 99, 90, 40, 50, 30, skills=[(4, 30)], drops=()),        # 2 strong
         enemy(0, 1, 1, 1, 0, 10, 0, 5, 0, 0, 1)],                                         # 3 spare
        hero_levels(),                                                                    # T1
        # T2 items: 0 buy, 1 sell, 2 side (0 ally), 3 count, 4 battle use (0/1 = battle bag),
        # 5..8 (effect, amount) x 2, 12 script row
        [[10, 5, 0, 1, 0, 1, 50, 0, 0, 0, 0, 0, SCRIPT_ITEM],
         [20, 10, 0, 1, 0, 3, 20, 0, 0, 0, 0, 0, SCRIPT_ITEM],
         [15, -1, 0, 1, 0, 26, 0, 0, 0, 0, 0, 0, SCRIPT_ITEM]],                           # 2: sell < 0, unsellable
        [skill(1, 1, 5, 6, 20, 1, 1, 1, 0), skill(1, 1, 8, 6, 35, -1, 2, 1, 100),   # T3 0, 1 fire
         skill(0, 1, 6, 1, 40, -1, 1, 1, 0, anim=1, pos=0, script=SCRIPT_HEAL),        # 2 heal
         skill(0, 1, 0, 0, 0, -1, 0, 99, 0),                                           # 3 unusable
         skill(1, 1, 4, 6, 15, -1, 1, 1, 0, anim=2, script=SCRIPT_ENEMY_SKILL),        # 4 enemy bite
         skill(0, 1, 0, 0, 0, -1, 0, 99, 0)],                                          # 5 spare
        [[2, 15, 1], [0, 15, 1]],                                                         # T4 books: skill, hero mask, level
        [[-1, 0, -1, -1], [0, -1, 1, -1], [-1, 2, -1, -1]],                                # T5 groups by place (enemyX/Y): one enemy in place 1, two in 0 and 2 (target names read it so)
        [[99]],                                                                           # T6
        [gear(2, 3, 50, 1, 1, 1), gear(2, 8, 200, 5, -1, 2)],                             # T7 weapons
        [gear(4, 2, 40, 1, 1, 1), gear(4, 6, 160, 5, -1, 2)],                             # T8 armour
        [gear(0, 20, 60, 1, 1, 1), gear(0, 50, 240, 5, -1, 2)],                           # T9 accessories
        [[0]],                                                                            # T10
        [[0] for _ in range(128)],                                                        # T11 actor types
        scripts,                                                                          # T12 battle scripts
        STORE_ITEMS,                                                                      # T13 paid items
    ]
    return pak([b''.join(table(t) for t in tables)])


# --------------------------------------------------------------------------------------------
# Music: sfx0 title / field, sfx1 battle, the rest short jingles
# --------------------------------------------------------------------------------------------
C, D, E, F, G, A, B = 60, 62, 64, 65, 67, 69, 71
MUSIC = [
    midi([(C, 2), (E, 2), (G, 2), (C + 12, 2), (A, 4), (G, 4), (F, 2), (E, 2), (D, 2), (E, 2),
          (C, 8), (None, 4)], program=0, bpm=100),
    midi([(A - 12, 1), (C, 1), (E, 1), (A - 12, 1)] * 4 + [(G - 12, 2), (B - 12, 2), (D, 4)],
         program=48, bpm=150),
    midi([(C, 2), (E, 2), (G, 2), (C + 12, 6)], program=56, bpm=140),
    midi([(G, 4), (F, 4), (D, 4), (C, 8)], program=19, bpm=80),
    midi([(E, 2), (G, 2), (E + 12, 4)], program=9),
    midi([(D, 4), (F, 4), (A, 8)], program=88, bpm=90),
    midi([(C + 12, 1), (G, 1), (E, 1), (C, 2)], program=11, bpm=160),
    midi([(F, 4), (A, 4), (C + 12, 4), (F, 8)], program=0, bpm=110),
]


# --------------------------------------------------------------------------------------------
# Scenes: scene.pak, script.pak and string.pak entries (index = scene id; string.pak entry
# id + 1), map<N>.bin and tile.pak. A new game loads scene 54 (initItems sets lastResult = 54).
# Every id 0..54 has an entry in all three paks; an unused scene is "no map, no actors", "no
# script entries" and "no texts" (the readers do not stop at an entry's end, so an empty entry
# must still hold its zero counts: a zero-length one would read the next entry).
#
# Stable ids (later work adds to these; do not renumber):
#   scene 54  new-game bootstrap, no map. Entry 0 (init): variables 0 = 1 (exp multiplier: the
#             battle reward multiplies the summed exp by it), 1 = 1 (gold multiplier, likewise),
#             2 = 99 (level cap: a hero gains exp while level + 1 < it), 3 = 1 (charging on),
#             17 = 1 (saving allowed); control released (28 -999: no map to walk on). Entry 1
#             (kind 0): scene 0 at (160, 192) facing down.
#   scene 0   village, map 0 (20 x 24). Actors: 0 villager, 1 shopkeeper (extra = shop list),
#             2 chest (kind 83, extra = contents), 3 fighter A (battle that may be lost),
#             4 fighter B (battle that must be won), 5 exit trigger (kind 8: never drawn) in
#             the gap of the south wall, 6 notice board west of the gap. Entries: 0 init, 1..5
#             talk to actors 0..4 (1: two-page dialog, choice, if / else, quest 0), 6 touch
#             actor 5 -> scene 1, 7 touch actor 6 (notice; quest 2 once), 8 kind 0: arrival
#             with the traveller (scrolling text, quest 3 done).
#   scene 1   field, map 1 (30 x 20). Actors: 0 exit trigger in the gap of the north wall,
#             1 farmer, 2 wandering stranger (the traveller, hero 1). Entries: 0 init (hides
#             actor 2 once he has joined), 1 touch actor 0 -> scene 0, 2 talk to the farmer
#             (quest 1 in, reward, quest 1 out), 3 talk to the stranger (flash, shake, timer 0,
#             he walks off and hero 1 joins, quest 3 in), 4 kind 0 with re-arm: timer 0 ran out.
# Quest flow (V_* variables below): notice board -> quest 2 (stays); villager, answer "the
# field" -> quest 0; farmer -> quest 0 out, quest 1 in; stranger -> quest 3 in, hero 1 joins;
# farmer -> quest 1 out, item 0 x2 and 100 gold; village -> quest 3 out.
# Global item ids (categoryOf over the db.pak tables above): items 0..2, weapons 3..4,
# armour 5..6, accessories 7..8, skill books 9..10, category 6 from 11 on, 65535 = gold.
# Actor extra[] = (global id, value) pairs for opcode 40: a chest (kind 83) gives value of each
# at once; any other actor makes a shop list whose entries get count = value.
# Positions are map pixels; an actor is drawn with its bottom centre there. Its hit box is
# Sprite's 16 x 16 box (x -8..7, y -10..5); attrs[15] grows it on every side for talk/touch.
# --------------------------------------------------------------------------------------------
def _arg_counts():
    """GameListener.argCounts, read from the Java source so the two never disagree."""
    path = os.path.join(ROOT, 'src', 'main', 'java', 'GameListener.java')
    text = open(path, encoding='utf-8').read()
    body = text.split('argCounts', 1)[1].split('{', 1)[1].split('}', 1)[0]
    counts = [int(v) for v in body.replace('\n', ' ').split(',') if v.strip()]
    assert len(counts) == 58, counts
    return counts


ARGC = _arg_counts()
N_ATTR = 16                                   # Sprite.attrs length
HERO = -1                                     # sprite id of hero 0 in scripts
UP, RIGHT, DOWN, LEFT = 0, 1, 2, 3            # facings (opcode 4, first animation)
GOLD = 65535


def op(code, *args):
    assert len(args) == ARGC[code], (code, args, ARGC[code])
    assert all(-32768 <= a <= 65535 for a in args), (code, args)
    return (code, args)


# Script commands used so far (opcode, then the arguments in order).
def set_var(var, value):      return op(3, var, 6, 0, value, 0)      # var[var] = value
def change_scene(scene, x, y, facing): return op(4, scene, x, y, facing)
def say(text, portrait=-1, side=0, box=5, anim=0):                   # dialog, text = scene text
    return op(7, portrait, side, box, text, anim)
def wander(sprite, radius, mode=1): return op(34, sprite, radius, mode)   # mode 0 stops it
def control(sprite):          return op(28, sprite)                  # -1 hero 0, -999 none
def music(track, which=0):    return op(52, track, which)            # which 0 field, 1 battle
def store(entry, count=1):    return op(56, 8, entry, count)         # paid store entry (T13 row)
def offer(entry):             return op(55, 6, entry)                # payment window (kind 47)

# Conditions and variables (executeCommand case 0/1/15 and 3; compareValues, applyVariableOp).
# An operand is (kind, a, b): kind 0 the number a, 1 variable a, 2 random in [a, b).
EQ, NE, LT, GT, LE, GE = 0, 1, 2, 3, 4, 5     # IF comparisons
SET, ADD, SUB, MUL, DIV, MOD = 6, 7, 8, 9, 10, 11
NUM, VAR, RANDOM = 0, 1, 2


def if_var(var, cmp, value, kind=NUM):                              # IF var[var] cmp value
    return op(0, VAR, var, 0, cmp, kind, value, 0)
def else_():                  return op(1)
def endif():                  return op(15)
def calc(var, oper, value, kind=NUM): return op(3, var, oper, kind, value, 0)   # var (oper)= value


# Dialogs (mode 1). Texts are indexes into the scene's own text list.
def choice(var, title, *options):                                   # the index picked -> var
    assert 2 <= len(options) <= 3
    return op(16, var, title, len(options), *(list(options) + [0] * (3 - len(options))))
def notice(text, frames=40):  return op(24, text, frames)            # closes by itself
def scroll(text, box=5):      return op(7, 6, 0, box, text, 0)       # portrait 6: scrolling text


# Quests, party, items, timers, screen effects, actors.
def quest(qid):               return op(26, 0, 0, 0, qid)            # toggle quest qid (text 1726 + qid)
def join(hero):               return op(17, -(hero + 1), 1, 0)       # hero (0..3) joins as a reserve
def give(global_id, amount):  return op(19, global_id, amount)       # GOLD = money
def timer_start(slot, var, frames): return op(27, slot, 0, var, frames)   # counts down, mirrored in var
def timer_stop(slot):         return op(27, slot, 4, 0, 0)
def flash(rgb, times, every=1):                                      # every + 1 frames apart
    args = [rgb >> 16, rgb & 0xFFFF, every, times]
    return op(30, *(args + [0] * (ARGC[30] - len(args))))
def shake(amp_x, amp_y, speed_x, speed_y, frames):                  # camera shake (updateCameraShake)
    return op(54, amp_x, amp_y, speed_x, speed_y, frames)
def wait(frames):             return op(14, frames)
def move(sprite, direction, dist, frames): return op(13, sprite, direction, dist, frames)
def wait_move(sprite):        return op(9, sprite)                   # until sprite's attrs[0] == 0
def show(sprite, on):         return op(6, sprite, 1 if on else 0)
def shop(sprite):             return op(40, sprite)                  # shop from sprite's extra[] (kind 83: given)
def battle_bg(level):         return op(47, level)                  # battle.pak entry (<0 keeps)
def battle(group, escape, may_lose):                                 # T5 row; mode 2 -> battle
    return op(21, group, escape, may_lose)
def cover(style):             return op(18, 1, style, 1)             # screen to black, waits
def uncover():                return op(18, 2, 0, 1)                 # back from black, waits


class Actor:
    """One scene.pak actor. attrs[1] = 1 active (drawn, blocks the hero); attrs[15] = the
    talk/touch radius in pixels around the position (actors have a zero-size hit box)."""

    def __init__(self, kind, image, x, y, radius, anim=DOWN, extra=(), attrs=None):
        self.kind, self.image, self.x, self.y, self.anim = kind, image, x, y, anim
        self.attrs = [0] * N_ATTR
        self.attrs[1] = 1
        self.attrs[15] = radius
        for k, v in (attrs or {}).items():
            self.attrs[k] = v
        self.extra = [v for pair in extra for v in pair]     # (global item id, value) pairs

    def encode(self):
        assert 0 <= self.kind < 128 and 0 <= self.image < 126 and len(self.extra) < 128
        return (struct.pack('>bbhhh', self.kind, self.image, self.anim, self.x, self.y)
                + struct.pack('>%dh' % N_ATTR, *self.attrs) + struct.pack('>b', len(self.extra))
                + b''.join(struct.pack('>H', v & 0xFFFF) for v in self.extra))


INIT, AT_ONCE, TALK, TOUCH = 4, 0, 1, 2       # entry kinds (isEntryReady / runLoadStep step 17)


class Entry:
    """One script entry: trigger kind, trigger sprite, flag 1 = runs again after it ends."""

    def __init__(self, kind, sprite, commands, again=0):
        assert commands, 'an empty entry would run the next entry\'s first command'
        if kind == INIT:
            # runs to the end inside the loader: nothing that waits, and no scene change (IF /
            # ELSE / ENDIF are fine: ENDIF only yields, and the loader keeps calling runEntry)
            assert all(c[0] in (0, 1, 3, 6, 15, 17, 19, 28, 31, 32, 34, 36, 37, 39, 47, 52, 54, 56) for c in commands)
        self.kind, self.sprite, self.commands, self.again = kind, sprite, commands, again


class Scene:
    def __init__(self, map_id=-1, actors=(), entries=(), texts=()):
        self.map_id, self.actors, self.entries, self.texts = map_id, list(actors), list(entries), list(texts)

    def encode_actors(self):
        return struct.pack('>bb', self.map_id, len(self.actors)) + b''.join(a.encode() for a in self.actors)

    def encode_script(self):
        e = self.entries
        ops = [c for x in e for c in x.commands]
        args = [a for c in ops for a in c[1]]
        assert len(args) <= 32767
        return (struct.pack('>h', len(e)) + b''.join(struct.pack('>h', x.sprite) for x in e)
                + bytes((x.kind & 0xFF) for x in e) + bytes(x.again for x in e)
                + b''.join(struct.pack('>h', len(x.commands)) for x in e)
                + b''.join(struct.pack('>h', c[0]) for c in ops)
                + b''.join(struct.pack('>H', a & 0xFFFF) for a in args))


class Map:
    """A map drawn as text rows: '#' wall (drawn on layer 1 with tile.pak entry WALL_SET and
    blocking), any other character floor. Layers: 0 ground, 1 walls, 2 overlay (empty),
    3 collision."""

    def __init__(self, rows, ground_set, wall_set=1):
        assert len(set(len(r) for r in rows)) == 1, [len(r) for r in rows]
        self.rows, self.ground_set, self.wall_set = rows, ground_set, wall_set
        self.cols, self.nrows = len(rows[0]), len(rows)
        assert self.cols >= 15 and self.nrows >= 20, 'the camera needs a map of 240 x 320 or more'

    def wall(self, x, y):
        """Whether pixel x, y lies in a wall cell (outside the map counts as wall)."""
        c, r = x // 16, y // 16
        return not (0 <= x and 0 <= y and c < self.cols and r < self.nrows) or self.rows[r][c] == '#'

    def free_box(self, x, y, box=(-8, -10, 16, 16)):
        """Whether a hit box (the heroes': x -8..7, y -10..5) at x, y touches no wall."""
        x0, y0 = x + box[0], y + box[1]
        return not any(self.wall(px, py) for px in (x0, x0 + box[2] - 1) for py in (y0, y0 + box[3] - 1))

    def encode(self):
        cells = [ch for r in self.rows for ch in r]
        ground = [0] * len(cells)
        walls = [0 if ch == '#' else -1 for ch in cells]
        overlay = [-1] * len(cells)
        collision = [0 if ch == '#' else -1 for ch in cells]
        layers = [ground, walls, overlay, collision]
        sets = [self.ground_set, self.wall_set, self.ground_set, self.ground_set]
        flags = bytes((len(cells) + 3) // 4)                 # no tile transforms
        return (struct.pack('>b', len(layers)) + bytes(sets) + struct.pack('>hh', self.cols, self.nrows)
                + b''.join(struct.pack('>%dh' % len(l), *l) for l in layers) + flags * len(layers))


MAPS = {
    0: Map([                                  # village, 20 x 24 (320 x 384 px)
        '####################',               # 0
        '#..................#',
        '#..####.....####...#',               # houses
        '#..####.....####...#',
        '#..####.....####...#',
        '#..................#',               # 5
        '#..................#',
        '#..................#',
        '#......#....#......#',               # posts
        '#..................#',
        '#..................#',               # 10
        '#..................#',
        '#.######...........#',               # fence
        '#..................#',
        '#.............##...#',
        '#.............##...#',               # 15
        '#..................#',
        '#..................#',
        '#...###............#',
        '#..................#',
        '#..................#',               # 20
        '#..................#',
        '#..................#',
        '#########..#########',               # 23: exit gap, columns 9..10
    ], ground_set=0),
    1: Map([                                  # field, 30 x 20 (480 x 320 px)
        '####..########################',     # 0: exit gap, columns 4..5
        '#............................#',
        '#............................#',
        '#.........##.................#',
        '#.........##.......###.......#',
        '#..................###.......#',     # 5
        '#............................#',
        '#....#.......................#',
        '#....#..............##.......#',
        '#....#..............##.......#',
        '#............................#',     # 10
        '#.............#..............#',
        '#.............#..............#',
        '#............................#',
        '#........###.................#',
        '#............................#',     # 15
        '#......................##....#',
        '#......................##....#',
        '#............................#',
        '##############################',
    ], ground_set=2),
}

# Where each scene change puts the hero (also used by the checks below).
VILLAGE_START = (160, 192, DOWN)              # from the bootstrap
VILLAGE_FROM_FIELD = (160, 336, UP)           # just inside the south gap
FIELD_FROM_VILLAGE = (80, 48, DOWN)           # just inside the north gap

# Script variables used by the scenes (17..242 are per save slot; 0..16 are global settings).
V_ASK = 30        # villager's choice: 0 the field, 1 the shop, 2 nothing
V_QUEST = 31      # farmer's quest 1: 0 not given, 1 find the traveller, 2 found him, 3 rewarded
V_TIME = 33       # timer 0 mirrored (frames left)
V_TIMING = 35     # 1 while timer 0 runs
V_GUIDE = 36      # quest 0: 0 never given, 1 in the log, 2 done
V_TMP = 37
V_BOARD = 38      # 1 once the notice board gave quest 2
V_GUEST = 39      # traveller: 1 walking with the hero, 2 arrived in the village
V_STORE = 40      # 1 once scene 0 added the paid store's entries
V_CHEST = 41      # 1 once the village chest was opened

# What a new game starts with, for the field menu (left soft key): heroes 2 and 3 join as reserves
# (out of the battle party; the party tab takes up to 3 in, and hero 1, who joins later in the
# story as a reserve too, makes a fourth that a full party refuses), gold, items of each category (consumables 0..2, skill books
# 9 heal and 10 fire, key item 11) and equipment with a next grade (weapons 3, 4; armour 5;
# accessory 7). Fire (T3 row 0) can be raised to row 1 in the skills tab.
START_KIT = [op(17, -3, 1, 0), op(17, -4, 1, 0), give(GOLD, 500), give(0, 3), give(1, 1),
             give(2, 1), give(9, 2), give(10, 1), give(11, 1), give(3, 2), give(4, 1), give(5, 1),
             give(7, 1)]
# Field menu texts: slots, the equipment pop-up, the unequip row and the menu's messages.
TEXTS.update({1930: '武器', 1931: '防具', 1932: '饰品', 1960: '装备', 1961: '升级', 1962: '取消',
              1967: '卸下', 1991: '至少要留一名队员', 1992: '队伍已满', 1994: '生命已满', 1995: '魔法已满', 1996: '没有异常状态',
              1916: '等级不足，无法装备', 1917: '没有装备', 1943: '已是最高品质', 1963: '升级成功！',
              1919: '该角色无法学习', 1938: '等级不足', 2000: '学会了技能！', 2014: '无法使用',
              1944: '已是最高等级', 1965: '确定返回标题画面吗？'})
# List headers (2039 count, 2041 skill, 2042 the battle lists' value column, 2043 level), stat
# names 1952 + stat (HP, MP, attack, magic, defence, crit, evade, speed), the upgrade panels' last
# line (1942; 1947 when the skill is not learned yet), skill books (names 1034 + book, texts
# 1038 + book) and the key item (1042, 1057).
TEXTS.update({2039: '数量', 2041: '技能', 2042: '数值', 2043: '等级', 1942: '按确定键升级', 1947: '尚未学会此技能',
              1034: '治疗之书', 1035: '火球之书', 1038: '学会技能：治疗', 1039: '学会技能：火球',
              1042: '旧钥匙', 1057: '一把生锈的钥匙'})
TEXTS.update((1952 + _i, _t) for _i, _t in enumerate(['生命', '魔法', '攻击', '魔力', '防御', '暴击', '闪避', '速度']))

SCENES = {
    54: Scene(
        map_id=-1,
        entries=[
            Entry(INIT, HERO, [set_var(0, 1), set_var(1, 1), set_var(2, 99), set_var(3, 1),
                               set_var(17, 1), control(-999)] + START_KIT),
            Entry(AT_ONCE, HERO, [change_scene(0, *VILLAGE_START)]),
        ]),
    0: Scene(
        map_id=0,
        actors=[
            Actor(9, 8, 152, 112, 12),                                        # 0 villager
            Actor(10, 9, 216, 96, 12, extra=[(0, 1), (1, 1), (3, 1), (5, 1), (7, 1)]),  # 1 shop
            Actor(83, 10, 40, 176, 10, extra=[(0, 2), (GOLD, 100), (2, 1)]),  # 2 chest
            Actor(11, 11, 264, 176, 12, anim=LEFT),                           # 3 fighter A
            Actor(12, 12, 264, 288, 12, anim=LEFT),                           # 4 fighter B
            Actor(8, 8, 160, 376, 16),                                        # 5 exit (south gap)
            Actor(15, 15, 120, 344, 10),                                      # 6 notice board
        ],
        entries=[
            Entry(INIT, HERO, [control(HERO), music(0, 0), music(1, 1), set_var(17, 1),
                               # the paid store's entries, once per game (RSK on the map)
                               if_var(V_STORE, EQ, 0), store(0), store(1), store(8), store(2),
                               store(3), store(9), calc(V_STORE, SET, 1), endif()]),
            # 1 villager: a two-page portrait dialog with colours, a choice into V_ASK and an
            # if / else on it; then (op 3) V_TMP = V_ASK + V_GUIDE, which is 0 only for the answer
            # "the field" while quest 0 was never given: then quest 0 goes into the log.
            Entry(TALK, 0, [
                say(6, portrait=4, side=2),
                choice(V_ASK, 7, 8, 9, 10),
                if_var(V_ASK, EQ, 0),
                say(11, portrait=4, side=2),
                else_(),
                if_var(V_ASK, EQ, 1),
                say(12, portrait=4, side=2),
                else_(),
                say(13, portrait=4, side=2),
                endif(),
                endif(),
                calc(V_TMP, SET, V_ASK, VAR),
                calc(V_TMP, ADD, V_GUIDE, VAR),
                if_var(V_TMP, EQ, 0),
                quest(0),
                calc(V_GUIDE, SET, 1),
                notice(14),
                endif(),
            ], again=1),
            Entry(TALK, 1, [shop(1)], again=1),           # shop from extra[]
            Entry(TALK, 2, [if_var(V_CHEST, EQ, 0), shop(2), calc(V_CHEST, SET, 1), else_(),
                            say(20), endif()], again=1),  # chest: its items once, then empty
            # 4 fighter A: background 0, group 0, escape allowed, may be lost
            Entry(TALK, 3, [say(4), battle_bg(0), battle(0, 1, 1)], again=1),
            # 5 fighter B: group 1, no escape, must be won
            Entry(TALK, 4, [say(5), battle(1, 0, 0)], again=1),
            Entry(TOUCH, 5, [change_scene(1, *FIELD_FROM_VILLAGE)], again=1),
            # 7 notice board (touch): a timed notice; the first time also quest 2
            Entry(TOUCH, 6, [
                notice(15, 50),
                if_var(V_BOARD, EQ, 0),
                quest(2),
                calc(V_BOARD, SET, 1),
                notice(19),
                endif(),
            ], again=1),
            # 8 on arrival with the traveller (V_GUEST 1): stop timer 0, he speaks, the screen
            # goes black for a scrolling text, quest 3 leaves the log
            Entry(AT_ONCE, HERO, [
                if_var(V_GUEST, EQ, 1),
                timer_stop(0),
                calc(V_TIMING, SET, 0),
                say(17, portrait=1, side=0),
                cover(2),
                scroll(16),
                uncover(),
                quest(3),
                calc(V_GUEST, SET, 2),
                notice(18),
                endif(),
            ]),
        ],
        texts=[
            '欢迎来到村子！南边的出口通往田野。',             # 0 villager (no longer used)
            '谢谢，我去看看。',                               # 1 hero's answer (no longer used)
            '商店还在准备中，请稍后再来。',                   # 2 shopkeeper
            '一个上了锁的宝箱。',                             # 3 chest
            '想和我比试一下吗？输了也没关系。',               # 4 fighter A
            '这一战你必须赢！',                               # 5 fighter B
            # 6: two pages of 3 lines (200 px); a colour must not run over a page end, because
            # drawText starts every page in black
            '你好，年轻人！我们这个村子虽小，大家却都很和睦。不过/r最近田野里不太平/b，'
            '常有野兽出没，出村时千万要小心。路过村口的时候，'        # page 1 ends about here
            '记得看一看那块/o告示牌/b。要是见到/g农夫/b，替我问声好。你还有什么想打听的吗？',
            '你想打听什么？',                                 # 7 choice title
            '田野的事',                                       # 8 choice 0
            '村里的商店',                                     # 9 choice 1
            '没什么',                                         # 10 choice 2
            '出了村子往南走就是田野。那里的/g农夫/b好像遇到了麻烦，你去帮帮他吧。',   # 11
            '商店在村子东北边，老板人很好，/o东西也便宜/b。',  # 12
            '好吧，有事再来找我。',                           # 13
            '新任务：去田野找农夫',                           # 14 notice
            '村口告示：田野有野兽出没，出村请小心！',         # 15 notice board
            # 16 scrolling text: drawWrappedText breaks every 11 characters
            '旅人跟着你回到了村子。他说想在村里住一阵子，帮农夫照看田里的庄稼。'
            '从此，村子里又多了一位新朋友。',
            '这就是村子啊，真热闹！我决定在这里住一阵子。',   # 17 traveller
            '任务完成：带旅人回村',                           # 18 notice
            '新任务：村口告示',                               # 19 notice
            '宝箱已经空了。',                                 # 20 chest, opened
        ]),
    1: Scene(
        map_id=1,
        actors=[
            Actor(8, 8, 80, 8, 16),                                           # 0 exit (north gap)
            Actor(13, 13, 168, 112, 12),                                      # 1 farmer
            Actor(14, 14, 328, 208, 12),                                      # 2 stranger
        ],
        entries=[
            Entry(INIT, HERO, [control(HERO), music(0, 0), music(1, 1), set_var(17, 1), wander(2, 32, 1),
                               if_var(V_QUEST, GE, 2), show(2, False), endif()]),
            Entry(TOUCH, 0, [change_scene(0, *VILLAGE_FROM_FIELD)], again=1),
            # 2 farmer: V_QUEST 0 gives quest 1 (and takes quest 0 out), 1 reminds, 2 rewards
            # (item, gold) and takes quest 1 out, 3 chats. Plain IFs, highest state first, so a
            # block that moves the state on is not followed by the block of the new state.
            Entry(TALK, 1, [
                if_var(V_QUEST, EQ, 3),
                say(0, portrait=2, side=0),
                offer(5),                                 # a paid offer (store entry 5)
                endif(),
                if_var(V_QUEST, EQ, 2),
                say(5, portrait=2, side=0),
                quest(1),
                give(0, 2),
                give(GOLD, 100),
                notice(6),
                calc(V_QUEST, SET, 3),
                endif(),
                if_var(V_QUEST, EQ, 1),
                say(4, portrait=2, side=0),
                endif(),
                if_var(V_QUEST, EQ, 0),
                say(2, portrait=2, side=0),
                if_var(V_GUIDE, EQ, 1),
                quest(0),
                endif(),
                calc(V_GUIDE, SET, 2),
                quest(1),
                notice(3),
                calc(V_QUEST, SET, 1),
                endif(),
            ], again=1),
            # 3 stranger: with quest 1 he stops, talks, thunder (flash + shake), starts timer 0
            # (600 frames, shown at the top right), steps away and vanishes: hero 1 joins, quest 3
            Entry(TALK, 2, [
                if_var(V_QUEST, EQ, 0),
                say(1, portrait=1, side=0),
                endif(),
                if_var(V_QUEST, EQ, 1),
                wander(2, 0, 0),
                say(7, portrait=1, side=0),
                flash(0xFFFFFF, 3, 1),
                shake(4, 2, 3, 2, 20),
                wait(20),
                say(8),
                say(9, portrait=1, side=0),
                timer_start(0, V_TIME, 600),
                calc(V_TIMING, SET, 1),
                move(2, UP, 24, 12),
                wait_move(2),
                show(2, False),
                join(1),
                notice(10),
                quest(3),
                calc(V_GUEST, SET, 1),
                calc(V_QUEST, SET, 2),
                endif(),
            ], again=1),
            # 4 every other frame: timer 0 ran out in the field
            Entry(AT_ONCE, HERO, [
                if_var(V_TIMING, EQ, 1),
                if_var(V_TIME, LE, 0),
                timer_stop(0),
                calc(V_TIMING, SET, 0),
                notice(11),
                endif(),
                endif(),
            ], again=1),
        ],
        texts=[
            '今年的庄稼长得真好。北边就是村子。',             # 0 farmer
            '我只是路过而已……',                             # 1 stranger
            '年轻人，你来得正好！田野东边有个旅人转来转去，/r天黑前/b请你帮我去找他。',  # 2
            '新任务：寻找旅人',                               # 3 notice
            '那个旅人就在田野东边，快去找他吧。',             # 4
            '太好了，谢谢你！这是一点心意，请收下。',         # 5
            '获得药水×2和100金钱！',                          # 6 notice
            '农夫让你来找我？正好，我也想去村子看看。就让我和你同行吧！',  # 7
            '（远处传来一声闷雷……）',                         # 8
            '天快黑了，我们得在日落前赶回村子。',             # 9
            '旅人加入了队伍！',                               # 10 notice
            '太阳下山了……旅人有些失望。',                     # 11 notice
        ]),
}

def check_text(text):
    """Dialog markup (drawText): '/' plus b c g o p r sets a colour. The text must end on a plain
    character: a trailing code leaves the typing cursor past the end (drawText then reads past the
    array)."""
    assert text and not text.endswith('/'), text
    for i, ch in enumerate(text):
        if ch == '/':
            assert i + 1 < len(text) and text[i + 1] in 'bcgopr', text
    assert not (len(text) >= 2 and text[-2] == '/'), ('ends with a colour code', text)


def check_scenes():
    """Positions that must be walkable, and arrival points that must not touch the exits."""
    for sid, sc in SCENES.items():
        if sc.map_id < 0:
            continue
        m = MAPS[sc.map_id]
        for i, a in enumerate(sc.actors):
            assert not m.wall(a.x, a.y), (sid, i)
            if a.kind != 8:                                   # drawn: keep its 16x16 clear
                assert not m.wall(a.x - 8, a.y - 16) and not m.wall(a.x + 7, a.y - 1), (sid, i)
        for e in sc.entries:
            depth = 0                                         # IF (0) / ELSE (1) / ENDIF (15)
            for code, args in e.commands:
                if code == 0:
                    depth += 1
                elif code == 15:
                    depth -= 1
                    assert depth >= 0, ('ENDIF without IF', sid)
                elif code == 1:
                    assert depth > 0, ('ELSE without IF', sid)
                used = ([args[3]] if code == 7
                        else [args[1]] + list(args[3:3 + args[2]]) if code == 16
                        else [args[0]] if code == 24 else [args[1]] if code == 53 else [])
                for t in used:
                    assert 0 <= t < len(sc.texts), (sid, code, args)
                    check_text(sc.texts[t])
                if code == 4:
                    dest = SCENES[args[0]]
                    dm = MAPS[dest.map_id]
                    x, y = args[1], args[2]
                    assert dm.free_box(x, y), ('arrival in a wall', sid, args)
                    for d in dest.entries:                    # not inside a touch trigger
                        if d.kind == TOUCH:
                            t = dest.actors[d.sprite]
                            r = t.attrs[15]
                            assert (x + 8 < t.x - r or x - 8 > t.x + r
                                    or y + 6 < t.y - r or y - 10 > t.y + r), ('arrives on a trigger', sid, args)
            assert depth == 0, ('IF without ENDIF', sid)
    for s in range(SCENE_COUNT):
        sc = SCENES.get(s)
        assert sc is None or all(0 <= e.sprite < len(sc.actors) for e in sc.entries if e.kind in (TALK, TOUCH))


def build_scenes():
    check_scenes()
    empty = Scene()
    files = {
        'scene.pak': pak([SCENES.get(s, empty).encode_actors() for s in range(SCENE_COUNT)]),
        'script.pak': pak([SCENES.get(s, empty).encode_script() for s in range(SCENE_COUNT)]),
        'tile.pak': pak([png(*t) for t in TILESETS]),
        'portrait.pak': pak([png(*PORTRAIT_SIZE, c) for c in PORTRAIT_COLOURS]),
        'battle.pak': pak([png(*b) for b in BATTLE_BACKGROUNDS]),
    }
    for mid, m in MAPS.items():
        files['map%d.bin' % mid] = m.encode()
    return files

# --------------------------------------------------------------------------------------------
def build():
    files = {
        'logo.pak': pak([png(120, 60, 0x3070C0), png(120, 60, 0xC05030)]),
        'anim.bin': build_anims(),
        'splashAnim': png(*SPLASH),
        'string.pak': build_strings(),
        'db.pak': build_db(),
    }
    for name, (w, h, rgb) in IMAGES.items():
        files[name] = png(w, h, rgb)
    for i, data in enumerate(MUSIC):
        files['sfx%d' % i] = data
    files.update(build_scenes())
    return files


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(build().items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
