#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources: sprites.bin in the layout that
SpriteData.readFrom reads, single-colour atlas PNGs, the tile sheet and a silent sound.

sprites.bin: u16 count, then count u32 offsets (little-endian), then one SpriteData record each.
Run it from the project root: python3 tools/make_data.py
"""
import struct, zlib, os

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
ALL_WIDE = 0xFFFF  # every field wide, origins, offsets and flag bytes present


def s16(v): return struct.pack('<h', v)
def u8(v): return struct.pack('<B', v & 0xFF)
def s8(v): return struct.pack('<b', v)


class Sprite:
    """parts: (srcX, srcY, w, h); part 0 is the 1x1 link point. frames: (w, h, dx, dy, entries),
    entries: (part, x, y). anims: list of frames (frame, dw, dh, time) where dw/dh are per-frame
    steps (written as running totals)."""

    def __init__(self, part_maps=15):
        self.parts = [(0, 0, 1, 1)]
        self.frames = []
        self.anims = []
        self.part_maps = part_maps

    def part(self, x, y, w, h):
        self.parts.append((x, y, w, h))
        return len(self.parts) - 1

    def frame(self, w, h, entries, dx=None, dy=None):
        self.frames.append((w, h, w // 2 if dx is None else dx, h + 7 if dy is None else dy, entries))
        return len(self.frames) - 1

    def anim(self, index, frames):
        while len(self.anims) <= index:
            self.anims.append(None)
        self.anims[index] = frames

    def encode(self):
        b = bytearray(struct.pack('<H', ALL_WIDE))
        b += s16(len(self.parts))
        for x, y, w, h in self.parts:
            b += s16(x) + s16(y) + s16(w) + s16(h)
        b += s16(len(self.frames))
        for w, h, dx, dy, entries in self.frames:
            b += s16(w) + s16(h) + s16(dx) + s16(dy) + s8(len(entries))
            for part, x, y in entries:
                b += u8(0) + s16(part) + s16(x) + s16(y)
        b += s16(len(self.anims))
        for frames in self.anims:
            frames = frames or [(0, 0, 0, 4)]
            b += u8(len(frames))
            tw = th = 0
            for frame, dw, dh, time in frames:
                tw += dw
                th += dh
                b += s16(frame) + s8(tw) + s8(th) + u8(time) + u8(0)
        b += s8(self.part_maps - 1)
        for _ in range(self.part_maps - 1):
            for p in range(len(self.parts)):
                b += s16(p)
        return bytes(b)


def png(path, w, h, row):
    """Writes an RGB PNG whose h rows all hold the pixel bytes in row."""
    raw = (b'\0' + row) * h
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


def walk(frame, n, step, time):
    return [(frame, step, 0, time)] * n


def people():
    """Sprite 0: the player, the people and the bullets (119 animations). Each anim_* function
    below sets the animations of one family of moves; F holds the shared frames."""
    s = Sprite()
    body = s.part(0, 0, 16, 32)
    low = s.part(0, 0, 16, 16)
    shot = s.part(0, 0, 6, 3)
    F = {'stand': s.frame(16, 32, [(body, 0, 0)]),
         'crouch': s.frame(16, 16, [(low, 0, 0)]),
         'bullet': s.frame(6, 3, [(shot, 0, 0)], 3, 9)}
    for a in range(119):
        s.anim(a, [(F['stand'], 0, 0, 4)])
    anims_walk(s, F)
    anims_ledges(s, F)
    anims_low(s, F)
    anims_climb(s, F)
    anims_slopes(s, F)
    anims_rounds(s, F)
    anims_lanes(s, F)
    anims_scripts(s, F)
    anims_fight(s, F)
    s.anim(78, [(F['bullet'], 0, 0, 0)])
    s.anim(79, [(F['bullet'], 0, 0, 0)])
    return s


def leap(frame, dws, dhs, time):
    """A one-shot move: frame 0 stands still (updateAnim applies frame 0's step again when the
    animation wraps, so a moving frame 0 would move the player twice), then one frame a step."""
    return [(frame, 0, 0, time)] + [(frame, dw, dh, time) for dw, dh in zip(dws, dhs)]


def anims_walk(s, F):
    """Stand, walk, run, turn, jump, fall and land.
    The walk's length sets runDelay (half its ticks: walking that long turns into a run). The
    totals of 97 (and 15) are the jump reach: state 3 ends its take-off (14) with the leap (15) when
    the floor jumpReachX px ahead, at the take-off height, can be stood on; otherwise it jumps
    straight up (16), drops a tile and falls (state 6) back down. 97 is the tutorial's long jump
    over a three-tile gap (state 19), so it has the same reach."""
    stand, crouch = F['stand'], F['crouch']
    s.anim(0, [(stand, 0, 0, 4)])                 # idle
    s.anim(4, [(stand, 0, 0, 3)] * 4)             # idle fidget
    s.anim(5, [(stand, 0, 0, 2)] * 2)             # turn (state 8)
    s.anim(6, walk(stand, 8, 3, 2))               # walk: 1.5 px a tick, 16 ticks a loop
    # run: 3 px a tick. States 1 and 2 read the keys (jump, turn) only on the tick their loop
    # ends, and a press lasts one tick, so the run loops every tick.
    s.anim(7, walk(stand, 1, 3, 1))
    s.anim(14, [(crouch, 0, 0, 2), (stand, 0, 0, 2)])   # jump take-off, in place
    # leap: 64 px forward, 20 px up and back down, landing level. It springs straight up 18 px
    # first, so a leap from the foot of a ladder (tile 2 above the feet) catches it with the feet
    # over a ladder tile (state 70 climbs on only from there).
    dws, dhs = [0, 0, 10, 10, 11, 11, 11, 11], [-9, -9, -2, 0, 0, 4, 8, 8]
    s.anim(15, leap(stand, dws, dhs, 2))
    s.anim(97, leap(stand, dws, dhs, 2))          # tutorial long jump: the same reach
    s.anim(16, leap(stand, [0] * 3, [-9, -9, -2], 2))   # straight up 20 px (apex, state 10)
    s.anim(26, [(stand, 0, 0, 2)] * 2)            # fall, more than three tiles of air below
    s.anim(33, [(stand, 0, 0, 2)] * 2)            # fall, ground within three tiles
    # Tutorial ledge help: onto a two-tile step one or two tiles ahead (76) or three ahead (96),
    # up first, then forward onto the top.
    s.anim(76, leap(stand, [0] * 4 + [8] * 4, [-8] * 4 + [0] * 4, 1))
    s.anim(96, leap(stand, [8, 8] + [0] * 4 + [8] * 4, [0, 0] + [-8] * 4 + [0] * 4, 1))


def anims_ledges(s, F):
    """Climbing ledges, hanging from edges. A hanging player stands, by position, on top of the
    edge it holds, facing it; the hang frames draw the body a tile back and below."""
    body = s.frames[F['stand']][4]
    hang = s.frame(16, 32, body, 24, 12)          # hands on the edge, body below it
    pull = s.frame(16, 32, body, 16, 24)          # halfway over the edge
    kick = s.frame(16, 32, body + [(0, 36, 12)], 16, 24)   # link point 20 px ahead, 12 up
    # up a ledge one, two or three rows high: rise, then step onto it (frame 0 does not move,
    # since it is applied again when the animation wraps)
    s.anim(29, [(F['stand'], 0, 0, 2)] + [(F['crouch'], 0, -8, 2)] * 2 + [(F['stand'], 8, 0, 2)] * 2)
    s.anim(30, [(F['stand'], 0, 0, 2)] + [(pull, 0, -8, 2)] * 4 + [(F['crouch'], 8, 0, 2)] * 2)
    s.anim(31, [(F['stand'], 0, 0, 2)] + [(pull, 0, -8, 2)] * 6 + [(F['crouch'], 8, 0, 2)] * 2)
    # higher ledges: reach, then move onto the wall's column and hold while state 30 rises
    s.anim(17, [(F['stand'], 0, 0, 2), (hang, 16, 0, 0)])
    s.anim(40, [(hang, 0, 0, 0)])                                      # hang
    s.anim(18, [(hang, 0, 0, 2), (pull, 0, 0, 3), (F['crouch'], 0, 0, 2)])   # climb over
    s.anim(13, [(F['crouch'], 0, 0, 2), (pull, 0, 0, 2), (hang, 0, 0, 2)])   # step off, turn, hang
    # walking or running off a ledge one row high: step down onto the row below
    s.anim(32, [(F['stand'], 0, 0, 2), (F['crouch'], 0, 8, 2), (F['stand'], 0, 8, 2)])
    s.anim(113, [(hang, 0, 0, 2), (kick, 0, 0, 3), (F['crouch'], 0, 0, 2)])  # climb over kicking


def anims_low(s, F):
    """Crouch, crawl, roll and the crawl zone. Frame 0's step is applied when an animation starts
    and again each time it wraps, so the one-shot moves start with a still frame."""
    c = F['crouch']
    s.anim(9, [(c, 0, 0, 4)])                     # crouched (state 15); also the landing crouch
    s.anim(10, walk(c, 4, 2, 2))                  # crawl (state 16): 2 px every 2 ticks
    roll = [(c, 0, 0, 1)] + walk(c, 8, 4, 1)      # roll (state 7): 32 px in 9 ticks, ends crouched
    s.anim(11, roll)
    s.anim(95, roll)                              # the roll in the tutorial
    # The crawl zone (tile 5). In the zone (states 20-24) the position moves a tile a step in code;
    # 20/21 must show the same frame (states 21/22 look the shown frame up in them).
    # The zone is two rows deep; in it the feet are in its bottom row.
    s.anim(24, [(c, 0, 0, 2)] + [(c, 0, 8, 2)] * 3 + [(c, 0, 8, 0)])   # in from above: down 2 tiles
    s.anim(25, [(c, 0, 0, 2), (c, 0, -8, 2), (c, 0, -8, 0)])           # in from below: up a tile
    s.anim(20, [(c, 0, 0, 4)])                    # in the zone, up pressed (states 20, 21, 24)
    s.anim(21, [(c, 0, 0, 4)])                    # in the zone, down pressed (state 22)
    s.anim(22, [(c, 0, 0, 3), (c, 0, 0, 3)])      # out the top: the code puts the feet on the zone
    s.anim(19, [(c, 0, 0, 3), (c, 0, 0, 3)])      # out the bottom (state 22) / dropping (state 23)
    s.anim(23, [(c, 0, 0, 3), (c, 0, 0, 3)])      # landing after the drop out of the zone


def anims_climb(s, F):
    """Ladders and hang bars. On a ladder the states move the player (1.5 px a tick down while UP
    is not held); anim 75 carries the climb up, 98 the step off sideways, 58 the drop after it.
    Hanging, posY is the top row of the bar tile, so the hang frame hangs below it."""
    body = s.frames[F['stand']][4][0][0]
    hang = s.frame(16, 32, [(body, 0, 0)], 8, 10)  # body 2 px above the hands, hanging below
    s.anim(57, [(F['stand'], 0, 0, 4)])            # on the ladder (state 70): no movement of its own
    s.anim(75, [(F['stand'], 0, -3, 2)] * 2)       # climb up (state 72): 1.5 px a tick
    s.anim(98, [(F['stand'], 0, 0, 2),             # side key on the ladder (state 71): turn first,
                (F['stand'], 16, 0, 0)])           # then one tile aside, held
    s.anim(58, [(F['stand'], 0, 2, 1)])            # off at the side (state 74): 2 px a tick down
    s.anim(39, [(hang, 0, 0, 2)] * 2)              # grab the bar (hold state 99, then 40)
    s.anim(38, [(hang, 0, 0, 4)])                  # hang (state 40)
    s.anim(37, walk(hang, 4, 2, 2))                # hand over hand (state 41): 1 px a tick


def anims_slopes(s, F):
    """Stairs and ice. On stairs (states 35/36) the player plays the walk, anim 6, and rises or sinks
    as far as it steps forward, so anim 6 must keep dh 0. On ice, state 75 stands (anim 0) and the
    push, state 76, plays anim 74; slideSpeed moves the player, so anim 74 has no steps."""
    s.anim(74, [(F['stand'], 0, 0, 3)] * 2)       # push on ice


def anims_rounds(s, F):
    """Death. State 100 plays 28 (27 when the lethal hit comes off the ground; the state turns it
    into 28 the next tick) and ends the round once it is done, so the last frame is held (time 0):
    the body lies on the ground. State 101, the death pit, plays 108 while the code drops the
    player 3 px a tick, so 108 does not move."""
    flat = s.part(0, 0, 16, 8)
    lying = s.frame(32, 8, [(flat, 0, 0), (flat, 16, 0)])
    s.anim(28, [(F['stand'], 0, 0, 3), (F['crouch'], 0, 0, 4), (lying, 0, 0, 0)])   # collapse
    s.anim(27, [(F['crouch'], 0, 0, 3), (lying, 0, 0, 0)])                         # thrown down
    s.anim(108, [(F['stand'], 0, 0, 2), (F['crouch'], 0, 0, 2)])                   # falling in the pit


def anims_lanes(s, F):
    """The rope scene and the riders of the lane chase.
    Player on the middle rope: state 81 holds anim 62 frozen on its first frame; DOWN (state 82)
    plays it, sliding 2 px a tick down the rope (all its frames must be the one frame 81 shows, since
    state 82 looks it up again). LEFT/RIGHT strike: 63 the swing (state 83), 64 the reach (state
    84 and its hold), 65 a miss, 66 a hit (states 85/86); all in place.
    Enemies on the side ropes (kind 50, from spawnUnit): 7 runs in (state 31), 73 hangs (state 32
    holds its first frame) and strikes (38), 67 swings onto the rope (33), 68 slides down a tile,
    69 holds (34/35), 70 is struck (36), 71 recovers (37), 72 falls (39; the code moves it).
    Riders of the chasers: 83/84 on the boss / a plain chaser, 85/86/87 boarding the vehicle from
    below, above and behind, 88 on board (state 72), 89/90 thrown by a lane wobble, 91 holding on,
    92 a blow (hits the player when done), 93 the throw of the boss rider, 94 falling off."""
    stand, crouch = F['stand'], F['crouch']
    s.anim(62, [(stand, 0, 2, 1)] * 4)                       # slide down the rope, 2 px a tick
    s.anim(63, [(stand, 0, 0, 2)] * 2)                       # swing
    s.anim(64, [(stand, 0, 0, 2)])                           # reach
    s.anim(65, [(stand, 0, 0, 2)] * 2)                       # miss
    s.anim(66, [(stand, 0, 0, 2)] * 3)                       # hit
    s.anim(67, [(stand, 0, 0, 2)] * 2)                       # onto the rope
    s.anim(68, [(stand, 0, 0, 1)] + [(stand, 0, 4, 1)] * 4)  # down a tile
    s.anim(69, [(stand, 0, 0, 2)] * 2)                       # hold
    s.anim(70, [(stand, 0, 0, 2)] * 3)                       # struck
    s.anim(71, [(stand, 0, 0, 2)] * 2)                       # recover
    s.anim(72, [(crouch, 0, 0, 2)])                          # falling
    s.anim(73, [(stand, 0, 0, 2)] * 3)                       # hang / strike
    for a in (83, 84, 88, 91):
        s.anim(a, [(crouch, 0, 0, 4)])                       # riding
    for a in (85, 86, 87):
        s.anim(a, [(crouch, 0, 0, 2)] * 3)                   # boarding
    for a in (89, 90, 92, 93, 94):
        s.anim(a, [(stand, 0, 0, 2)] * 3)


def anims_scripts(s, F):
    """What cutscene scripts (kind 107) make people play. The player: state 102 (opcode 5) holds
    anim 101 until the script moves it on; state 103 (opcode 6) plays anim 102 once, then stands.
    Units: state 85 (opcode 6, first unit) plays 103 and state 86 (second unit) 104, each once, then
    the unit goes up in an explosion; state 88 (opcode 15) plays 118 once, then idles; opcode 8 holds
    anim 46 (state 90). One-shot animations start with a still frame."""
    stand, crouch = F['stand'], F['crouch']
    s.anim(101, [(stand, 0, 0, 4), (crouch, 0, 0, 4)])               # player: looks on (held)
    s.anim(102, [(stand, 0, 0, 2), (crouch, 0, 0, 3), (stand, 0, 0, 3)])   # player: strikes once
    s.anim(103, [(stand, 0, 0, 2), (crouch, 0, 0, 3), (crouch, 0, 0, 3)])  # unit: struck down
    s.anim(104, [(stand, 0, 0, 2), (stand, -4, 0, 2), (crouch, -4, 0, 3)])  # unit: thrown back
    s.anim(118, [(stand, 0, 0, 2), (crouch, 0, 0, 3), (stand, 0, 0, 3)])   # unit: bows, then idles
    s.anim(46, [(stand, 0, 0, 4), (crouch, 0, 0, 4)])                 # unit: held by a script


def anims_fight(s, F):
    """Fights, weapons, carrying and throwing, and the people's own states. A hit lands through a
    link point (part 0) of the frame shown: link (dx, dy) is dx px ahead of the feet and dy px
    below them, and it must fall in the target's body (16 px wide, the 32 px above its feet).
    A person facing the player keeps it 32 px away (shouldBackOff undoes the player's step), so
    the reaches are 34 to 44 px. The one-shot moves start with a still frame; the hit frame
    comes next."""
    body = s.frames[F['stand']][4][0][0]
    low = s.frames[F['crouch']][4][0][0]
    stand, crouch = F['stand'], F['crouch']

    def reach(dx, dy=-16):
        return s.frame(16, 32, [(body, 0, 0), (0, 8 + dx, 39 + dy)])

    def strike(hit, time=2, still=2):
        return [(stand, 0, 0, still), (hit, 0, 0, time), (stand, 0, 0, 2)]

    punch = reach(34)
    # the kick also lands 16 px ahead, where tryBombard (state 50) finds a barrel (a crate 32)
    kick = s.frame(16, 32, [(body, 0, 0), (0, 44, 31), (0, 24, 31)])
    heavy, blade = reach(38), reach(44)
    both = s.frame(16, 32, [(body, 0, 0), (0, 42, 23), (0, -26, 23)])   # ahead and behind
    down = s.frame(16, 32, [(body, 0, 0), (0, 40, 35)])                # at the feet, ahead
    lowhit = s.frame(16, 16, [(low, 0, 0), (0, 42, 15)])               # crouched, 34 px ahead
    lying = s.frame(32, 16, [(low, 0, 0), (low, 16, 0)], 16, 23)       # a body on the ground
    held = s.frame(16, 16, [(low, 0, 0)], 8, 39)                       # lifted above the head
    # the player's attacks (states 45 heavy, 49 double, 50 kick, 51/52/53/63 the strikePairs
    # moves, 64 the weapon, 61 the finisher with a body, 69 the disarm); the same ids are the
    # people's attacks (states 6, 41, 42, 43)
    s.anim(41, strike(punch))
    s.anim(42, strike(kick))
    s.anim(43, strike(heavy, 3))
    s.anim(8, strike(blade, 3))
    s.anim(59, strike(punch))
    s.anim(60, strike(punch))
    s.anim(105, [(stand, 0, 0, 2), (both, 0, 0, 2), (stand, 0, 0, 2)])
    s.anim(44, [(crouch, 0, 0, 2), (lowhit, 0, 0, 2), (crouch, 0, 0, 2)])
    s.anim(36, [(stand, 0, 0, 2), (down, 0, 0, 3), (stand, 0, 0, 2)])     # finishing blow
    s.anim(116, [(stand, 0, 0, 3), (held, 0, 0, 3), (lying, 0, 0, 3)])    # the throw down
    s.anim(2, [(stand, 0, 0, 3), (stand, 0, 0, 3)])                       # take the weapon
    s.anim(106, [(stand, 0, 0, 3), (stand, 0, 0, 3)])
    # shooting: standing (46, 47) and crouched (51, 100); the bullet leaves on frame 1
    # (it shoots on every tick of frame 1, so that frame lasts one tick)
    for a in (46, 47):
        s.anim(a, [(stand, 0, 0, 2), (stand, 0, 0, 1), (stand, 0, 0, 4)])
    for a in (51, 100):
        s.anim(a, [(crouch, 0, 0, 2), (crouch, 0, 0, 1), (crouch, 0, 0, 4)])
    # dodges and counters: 12 steps back (the player's 55 and the people's 62), 77 the player's
    # counter (62) and the partner's joined move (63), 99 the player's hold
    s.anim(12, [(stand, 0, 0, 2)] + [(stand, -4, 0, 2)] * 3)
    s.anim(77, [(stand, 0, 0, 2)] * 3)
    s.anim(99, [(stand, 0, 0, 2)] * 2)
    # hit reactions: 35 knocked back, 34 and 61 knocked down and up again, 3 disarmed: the take
    # puts him at the player's x and he staggers 36 px back within the 6 ticks of the player's
    # anim 2, out of the 32 px a person keeps in front (else shouldBackOff holds the player)
    s.anim(35, [(stand, 0, 0, 2)] + [(stand, -3, 0, 2)] * 3)
    s.anim(34, [(stand, 0, 0, 2), (lying, -4, 0, 8), (crouch, 0, 0, 3)])
    s.anim(61, [(stand, 0, 0, 2), (lying, 0, 0, 8), (crouch, 0, 0, 3)])
    s.anim(3, [(stand, 0, 0, 1)] + [(stand, -12, 0, 1)] * 3)
    # people grabbed and held by the player (53 lifted, 55 held, 112 thrown, 117 thrown down);
    # 36 is also the boss's grab. Their deaths (28, 27) are anims_rounds'.
    s.anim(53, [(lying, 0, 0, 2), (held, 0, 0, 2)])
    s.anim(55, [(held, 0, 0, 4)])
    s.anim(112, [(held, 0, 0, 2)] + [(lying, 6, 0, 2)] * 4)
    # thrown down (kind-50 state 11, from the player's 61 on its own spot): the body slides 32 px
    # ahead, so it gets up clear of the player, who turns and walks off (it would pin him else)
    s.anim(117, [(lying, 0, 0, 2)] + [(lying, 8, 0, 2)] * 4 + [(lying, 0, 0, 4)])
    s.anim(48, [(stand, 0, 0, 4)])                # idle with a stick, and with a gun (49)
    s.anim(49, [(stand, 0, 0, 4)])
    # the player carrying a body: lift (52), hold (54), throw (56)
    s.anim(52, [(stand, 0, 0, 2), (crouch, 0, 0, 3), (stand, 0, 0, 3)])
    s.anim(54, [(stand, 0, 0, 4)] * 5)
    s.anim(56, [(stand, 0, 0, 2), (stand, 0, 0, 3), (stand, 0, 0, 2)])


def effects(count, frames=1):
    """Sprites 14 (effects and icons) and 34 (explosion)."""
    s = Sprite()
    spark = s.part(0, 0, 8, 8)
    f = s.frame(8, 8, [(spark, 0, 0)], 4, 4)
    for a in range(count):
        s.anim(a, [(f, 0, 0, 2)] * frames)
    return s


def sprites_objects(sprites, colours):
    """Fights, weapons, items and the objects of the level: sprites 1-9 (atlases 5-12), and
    sprite 14 anims 4, 21, 22, 23, sprite 34 (explosion)."""
    def thing(w, h, count, moves=(), ground=False):
        """One w x h box, count animations of one frame held (time 0); the ids in moves get four
        frames of 2 ticks, so they end. A thing on the ground has its box 7 px taller, down to its
        feet (posY), drawn the same: the kick (tryBombard) looks for it at the player's feet."""
        s = Sprite()
        f = s.frame(w, h + 7 if ground else h, [(s.part(0, 0, w, h), 0, 0)], w // 2, h + 7)
        for a in range(count):
            s.anim(a, [(f, 0, 0, 2)] * 4 if a in moves else [(f, 0, 0, 0)])
        return s
    # 1 pushable crate (kind 10: 60 resting, 61 sliding); 2 barrel (kind 11: 6, 72-74 rolling);
    # 3 breakable jar (kind 16); 4 the item (kind 21: type t uses 6t..6t+5, 78 its spark; a
    # type-1 item breaks into a kind 11 of the same sprite); 5 stackable crate (kind 97: 1
    # breaking); 6 health pickup (kind 25: 15 waiting, 16 taken); 7 trap (kind 31: 1 sprung);
    # 8 floor mine (kind 120: 6 armed, 5 idle); 9 the weapon display (kind 200: 2n+1 shown,
    # 2n+2 changing)
    sprites[1] = thing(16, 16, 62, (61,), True)
    sprites[2] = thing(12, 12, 75, (6, 72, 73, 74), True)
    sprites[3] = thing(12, 16, 2)
    sprites[4] = item = thing(12, 6, 80, (16, 72, 73, 74, 78), True)
    # The type-1 item (anims 6-11 by its stats[0]: 0 lying, 1 held, 2 carried on the walk, 4
    # thrown, 5 flying): the walk carries it as the walk moves the player (anim 6); the throw
    # lifts it 24 px to the hand, then it flies 4 px a tick with a link point at its front,
    # which hits whom it meets (findPlacementTarget), while its weight pulls it down.
    held = item.anims[6][0][0]
    flying = item.frame(12, 13, [(1, 0, 0), (0, 12, 3)], 6, 13)
    item.anim(8, walk(held, 8, 3, 2))
    item.anim(10, [(held, 0, 0, 1)] + [(held, 8, -8, 2)] * 3)
    item.anim(11, [(flying, 8, 0, 2)] * 4)
    sprites[5] = thing(16, 16, 2, (1,))
    sprites[6] = thing(10, 8, 17, (16,))
    sprites[7] = thing(16, 4, 2, (1,))
    sprites[8] = thing(8, 3, 7, (6,))
    sprites[9] = thing(16, 8, 9, (2, 4, 6, 8))
    for i, rgb in enumerate([(150, 100, 50), (110, 80, 60), (200, 200, 220), (230, 230, 230), (130, 90, 40),
                             (80, 220, 80), (90, 90, 90), (160, 40, 40)]):
        colours[5 + i] = rgb
    # sprite 14: 4 the hit spark (ends), 21 and 22 the status icons over a hit person, 23 a marker
    fx = sprites[14]
    fx.anim(4, [(0, 0, 0, 2)] * 3)
    fx.anim(21, [(0, 0, 0, 4)] * 2)
    fx.anim(22, [(0, 0, 0, 4)] * 2)
    fx.anim(23, [(0, 0, 0, 4)])
    # sprite 34: the explosion, 32 px; it hurts on frame 3
    boom = Sprite()
    f = boom.frame(32, 32, [(boom.part(0, 0, 32, 32), 0, 0)], 16, 32)
    boom.anim(0, [(f, 0, 0, 2)] * 6)
    sprites[34] = boom


def sprites_rounds(sprites, colours):
    """Health, death and rounds: sprite 30 (atlas 30), the health pickup (kind 25): anim 15
    waits, anim 16 is taken and then gone. It is taken when its point lies in the player's frame
    box, which ends 7 px above the feet, so it stands 8 px above the floor's top and its frame
    hangs down to the floor."""
    s = Sprite()
    box = s.part(0, 0, 10, 10)
    f = s.frame(10, 10, [(box, 0, 0)], 5, 9)
    s.anim(15, [(f, 0, 0, 4)])
    s.anim(16, [(f, 0, 0, 2)] * 3)
    sprites[30] = s
    colours[30] = (240, 60, 120)


def sprites_scripts(sprites, colours):
    """Scripts, hint boxes, the arena and the chase on foot: sprites 25-29 (atlases 25-29),
    sprite 14 anims 7-14 (hint icons)."""
    # Key-hint icons (kind 109 shows hintIconAnims[key]: 7 up, 8 left, 9 fire, 10 right, 12 down,
    # 14 key 0): a 16 px icon drawn centred on the hint box, blinking.
    fx = sprites[14]
    icon = fx.part(0, 0, 16, 16)
    big = fx.frame(16, 16, [(icon, 0, 0)], 8, 16)
    small = fx.frame(12, 12, [(icon, 0, 0)], 6, 14)
    for a in range(7, 15):
        fx.anim(a, [(big, 0, 0, 4), (small, 0, 0, 2)])
    # Scenery of the section (kind 22): sprite 25 the arena's wall posts, 26 the script's stage
    # lamp, 27 the window's sign, 28 the chase's warning sign, 29 the reset post.
    for n, (w, h, rgb) in enumerate([(8, 48, (120, 120, 130)), (8, 32, (250, 210, 90)), (24, 16, (90, 160, 200)),
                                     (16, 16, (230, 70, 40)), (8, 24, (200, 200, 200))]):
        sp = Sprite()
        part = sp.part(0, 0, w, h)
        sp.anim(0, [(sp.frame(w, h, [(part, 0, 0)]), 0, 0, 4)])
        sprites[25 + n] = sp
        colours[25 + n] = rgb


def sprites_lanes(sprites, colours):
    """The lane chase and the rope scene: sprites 10-13 and 15-19 (atlases 40-48), sprite 14
    anims 0, 1, 3.
    10 the vehicle (kind 1): 0 drive, 1/3 lane up/down, 2/4 settling after it, 5 the crash (one-shot),
       18 a flash. 11 a chaser (kind 90): 6 drive, 7/8 lane change, 9 bumped, 10 destroyed (one-shot).
    12 an obstacle (kind 91): 0-2. 13 the lane warning (GameWorld.playerSlots). 15 the bomb of the
    boss rider (kind 17, anim 79: its flight, then it bursts). 16-18 the roadside scenery drawn from
    GameWorld.unitTimers. 19 spare. Sprite 14 anims 0/1 the lane-wobble arrows, 3 the throw warning
    (kind 95 markers). The atlases are 16x32, so no part is larger."""
    # Nothing but a frame change (or a lane change) marks a box for recomputing (getBounds), so the
    # moving actors of the chase change frame every tick (time 1).
    def box(w, h, anims, frames=1, time=1):
        s = Sprite()
        part = s.part(0, 0, w, h)
        f = s.frame(w, h, [(part, 0, 0)])
        for a in anims:
            s.anim(a, [(f, 0, 0, time)] * frames)
        return s
    vehicle = box(16, 16, range(19))
    for a in (1, 2, 3, 4):
        vehicle.anim(a, [(0, 0, 0, 2)] * 2)
    vehicle.anim(5, [(0, 0, 0, 3)] * 4)
    chaser = box(16, 16, range(11))
    chaser.anim(9, [(0, 0, 0, 2)] * 3)
    chaser.anim(10, [(0, 0, 0, 2)] * 4)
    bomb = box(8, 8, range(80))
    bomb.anim(79, [(0, 0, 0, 3)] * 6)
    parts = {10: vehicle, 11: chaser, 12: box(16, 16, range(3)), 13: box(8, 8, [0], 1, 4), 15: bomb,
             16: box(16, 32, [0], 1, 4), 17: box(16, 32, [0], 1, 4), 18: box(16, 24, [0], 1, 4),
             19: box(16, 16, [0], 1, 4)}
    rgb = {10: (230, 230, 230), 11: (120, 30, 30), 12: (110, 90, 60), 13: (255, 220, 0), 15: (40, 40, 40),
           16: (70, 70, 90), 17: (90, 70, 60), 18: (50, 100, 50), 19: (128, 128, 128)}
    for atlas, (i, sp) in enumerate(sorted(parts.items()), 40):
        sprites[i] = sp
        colours[atlas] = rgb[i]
    marks = sprites[14]
    arrow = marks.part(0, 0, 8, 12)
    up = marks.frame(8, 12, [(arrow, 0, 0)], 4, 12)
    marks.anim(0, [(up, 0, 0, 3)] * 4)
    marks.anim(1, [(up, 0, 0, 3)] * 4)
    marks.anim(3, [(up, 0, 0, 2)] * 6)


def sprites_ending(sprites, colours):
    """The ending scene: sprites 20-24 (atlases 20-24), sprite 14 anims 16, 17 (and 18).
    Cover from the searchlight is a kind-20 wall or kind-97 crates drawn in front of the player
    (layer 2) whose box covers the player's whole box: a wall three tiles high hides a standing
    player, a crate a crouching one, a stack of two a standing one. Boxes sit 8 px above the
    picture, as the people's do (frame dy = h + 7 with the feet at posY)."""
    wall = Sprite()
    block = wall.part(0, 0, 16, 16)
    # 48 x 48, drawn in front of a player standing beside it: posY is the floor's top row (one
    # pixel below a standing player's, so it sorts after the player), hence dy = h + 8
    wall.anim(0, [(wall.frame(48, 48, [(block, x, y) for x in (0, 16, 32) for y in (0, 16, 32)], 24, 56), 0, 0, 0)])
    sprites[20] = wall
    crate = Sprite()
    box = crate.part(0, 0, 16, 16)
    whole = crate.frame(16, 16, [(box, 0, 0)])
    crate.anim(0, [(whole, 0, 0, 0)])
    # broken (mode 1): time 0 counts as finished, so the crate goes in the tick it breaks and no
    # broken crate is left standing as cover
    crate.anim(1, [(crate.frame(16, 4, [(crate.part(0, 0, 16, 4), 0, 0)]), 0, 0, 0)])
    sprites[21] = crate
    colours[20] = (90, 100, 80)
    colours[21] = (150, 100, 50)
    fx = sprites[14]
    dot = fx.part(0, 0, 4, 4)
    ring = [fx.frame(w, w, [(dot, x, y) for x in range(0, w, 4) for y in range(0, w, 4) if x in (0, w - 4) or y in (0, w - 4)], w // 2, w // 2)
            for w in (8, 16, 24, 32)]
    fx.anim(16, [(ring[0], 0, 0, 4), (ring[1], 0, 0, 4)])             # the searchlight icon at the top left
    fx.anim(17, [(f, 0, 0, 2) for f in ring])                           # the flash where the light hits
    fx.anim(18, [(ring[1], 0, 0, 2), (ring[0], 0, 0, 2), (ring[1], 0, 0, 2)])   # the icon on a hit


def main():
    sprites = [people()] + [effects(24) for _ in range(33)] + [effects(2, 4)]
    colours = {0: (60, 110, 220), 1: (200, 50, 50), 2: (60, 180, 80), 3: (220, 180, 40), 4: (150, 80, 200),
               16: (255, 240, 120), 39: (255, 140, 0)}
    sprites_objects(sprites, colours)
    sprites_rounds(sprites, colours)
    sprites_scripts(sprites, colours)
    sprites_lanes(sprites, colours)
    sprites_ending(sprites, colours)
    blobs = [sp.encode() for sp in sprites]
    head = 2 + 4 * len(blobs)
    out = bytearray(s16(len(blobs)))
    pos = head
    for blob in blobs:
        out += struct.pack('<I', pos)
        pos += len(blob)
    for blob in blobs:
        out += blob
    open(os.path.join(OUT, 'sprites.bin'), 'wb').write(out)
    # an atlas holds every part its sprites draw: 16 x 32, but the wall posts' (25), the window
    # sign's (27) and the explosion's (39)
    sizes = {25: (8, 48), 27: (24, 16), 39: (32, 32)}
    for i, rgb in colours.items():
        w, h = sizes.get(i, (16, 32))
        png(os.path.join(OUT, 'atlas%d.png' % i), w, h, bytes(rgb) * w)
    # tile sheet: one 16 px tile per graphic id 0..7 in a row
    tiles = [(0, 0, 0), (120, 100, 80), (170, 120, 60), (140, 140, 140), (180, 220, 240), (40, 70, 40),
             (150, 130, 110), (150, 130, 110)]
    png(os.path.join(OUT, 'tiles.png'), 16 * len(tiles), 16, b''.join(bytes(c) * 16 for c in tiles))
    wav(os.path.join(OUT, 'sound.wav'))    # the placeholder for every sound id (SoundPlayer)


def wav(path):
    """A short quiet beep: 0.1 s of a 440 Hz square wave, 8 kHz 16-bit mono PCM."""
    rate, n = 8000, 800
    pcm = b''.join(s16(1200 if (i * 440 * 2 // rate) % 2 else -1200) for i in range(n))
    head = b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVE' \
        + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) + b'data' + struct.pack('<I', len(pcm))
    open(path, 'wb').write(head + pcm)


if __name__ == '__main__':
    main()
