#!/usr/bin/env python3
"""Writes src/main/resources/level0.txt: the map and the actors of the level, section by section.
Run it from the project root: python3 tools/make_level.py"""
import os

W, H = 600, 17
FLOOR = 15  # the top row of the floor; people stand in row 14
m = [[0] * W for _ in range(H)]
actors = []
blocks = []  # (id, values): data blocks after the actors, read by GameWorld.loadBlock


def new_level(w, h):
    """Starts an empty map of w x h tiles with no actors or blocks (fill/actor/blocks then build it)."""
    global W, H, m, actors, blocks
    W, H = w, h
    m = [[0] * W for _ in range(H)]
    actors = []
    blocks = []


def write_level(n):
    """Writes the level being built to src/main/resources/level<n>.txt."""
    out = ["# The level: map width and height in tiles, then the collision code of each tile, row by row",
           "# (0 air, 1 wall, 2 ladder, 3 hang bar, 4 ice, 5 crawl zone, 6/7 stairs); the same codes pick the",
           "# graphic tiles. Then the actor count and one actor a line: kind x y (pixels) sprite atlas layer,",
           "# the number of stats and the stats. Then the number of data blocks, and each block: its id,",
           "# the number of values and the values. Written by tools/make_level.py.",
           "%d %d" % (W, H)]
    out += [' '.join(map(str, row)) for row in m]
    out += [str(len(actors))] + actors
    out += [str(len(blocks))] + ['%d %d %s' % (i, len(vs), ' '.join(map(str, vs))) for i, vs in blocks]
    path = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'level%d.txt' % n)
    open(path, 'w').write('\n'.join(out) + '\n')


def fill(c0, r0, c1, r1, code):
    """Sets tiles c0..c1 x r0..r1 (inclusive) to a collision code."""
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            m[r][c] = code


def actor(kind, x, y, sprite=-1, atlas=0, layer=1, stats=()):
    """x, y in pixels; a person stands on row r at y = r * 16 + 15."""
    actors.append('%d %d %d %d %d %d %d%s' % (kind, x, y, sprite, atlas, layer, len(stats),
                                              ''.join(' %d' % v for v in stats)))
    return len(actors) - 1


def stand_y(row):
    return row * 16 + 15


def section_start(c0):
    """Columns 1-41: the start, walking, jumping and falling.
     1-10  flat start (the player at 5); the map wall at column 0 refuses a jump facing it
    11-14  a low roof, rows 8-12: crawl under it; a jump under or before it is refused
    18-19  a pit: a jump from 16 or 17 leaps it (64 px); from 15 it goes straight up
    23-25  a block three tiles high (climb it from the left); walk off its left side to fall (off
           its right side the fall lands in the forced run)
    27     trigger 110 turns on autoPlay (the forced run, which also gives the tutorial assists)
    33-34  a step two tiles high: up while running vaults it (ledge help, anims 96/76). The run
           stops 16 px before it, more than 48 px past the trigger: a pursuer is made 48 px behind
           the player in the columns the run has logged, with the row of the column before. The
           trigger stands next to column 26, so even a run jumped into logs two columns behind that
    38-40  a gap: up in column 37 jumps it (the tutorial long jump, state 19)
    41     trigger 103 turns autoPlay off again"""
    actor(100, 64, 192, stats=(0, 48, 48))
    actor(0, 88, stand_y(14), 0, 0, 1, (0, 0, 0))
    fill(c0 + 11, 8, c0 + 14, 12, 1)
    fill(c0 + 18, FLOOR, c0 + 19, H - 1, 0)
    fill(c0 + 23, 12, c0 + 25, 14, 1)
    actor(110, (c0 + 27) * 16, 12 * 16, stats=(0, 16, 48))
    fill(c0 + 33, 13, c0 + 34, 14, 1)
    fill(c0 + 38, FLOOR, c0 + 40, H - 1, 0)
    actor(103, (c0 + 41) * 16, 12 * 16, stats=(0, 16, 48))


def section_ledges(c0):
    """Columns 42-79: ledges, edges to hang from."""
    fill(c0 + 4, FLOOR - 1, c0 + 5, FLOOR - 1, 1)      # 44-45: a ledge one row high
    fill(c0 + 9, FLOOR - 2, c0 + 10, FLOOR - 1, 1)     # 49-50: two rows
    fill(c0 + 14, FLOOR - 3, c0 + 15, FLOOR - 1, 1)    # 54-55: three rows
    # 59-64: a platform four rows high; its left wall is climbed by rising to the top and hanging,
    # and stepping off its right edge turns and hangs (four empty rows below the edge)
    fill(c0 + 19, FLOOR - 4, c0 + 24, FLOOR - 1, 1)
    # 70-72: a shelf three rows above the floor, open below: caught from a running jump
    fill(c0 + 30, FLOOR - 4, c0 + 32, FLOOR - 4, 1)


def section_low(c0):
    """Columns 80-119: crouching, crawling, rolling and the crawl zone (tile 5)."""
    # 80-87 open floor to crouch, crawl and roll. 88-93 a low passage: the ceiling (rows 10-12)
    # leaves rows 13-14, too low to walk in or stand up in, enough to crawl or roll through.
    fill(c0 + 8, 10, c0 + 13, 12, 1)
    # 100-107 the crawl zone, two rows deep (12-13): the player in it stands in row 13, hidden.
    # Enter from below (up, standing under it in row 14) or from above (down, standing on it in
    # row 11: the code looks for tile 5 17 px under the feet); leave up (rows 9-11 are air) or down
    # (tap down: a drop to the floor; over the block under 106-107: down steps out onto it).
    fill(c0 + 20, 12, c0 + 27, 13, 5)
    fill(c0 + 26, 14, c0 + 27, 14, 1)


def section_climb(c0):
    """Columns 120-159: ladders (tile 2) and hang bars (tile 3).
    A ladder in column c0+8, rows 8-13, up to a platform on its right (top row 8), with a ledge
    on its left halfway (top row 11) to step off at the side. The ladder ends one row above the
    floor: sliding off its bottom drops one tile, which with a ladder tile in row 14 would land
    inside the floor and findGround would lift the player up the ladder to its top. A jump at its
    foot catches it (states 3/10 on tile 2). Hang bars in row 11, three rows above the feet, so UP
    (a jump) below them grabs them."""
    ladder = c0 + 8
    fill(ladder, 8, ladder, FLOOR - 2, 2)
    fill(ladder + 1, 8, ladder + 6, 8, 1)          # the platform at the top, stand in row 7
    fill(ladder - 3, 11, ladder - 1, 11, 1)        # the ledge at the side, stand in row 10
    fill(c0 + 20, 11, c0 + 30, 11, 3)              # the hang bars


def section_slopes(c0):
    """Columns 160-199: stairs (tiles 6 and 7) and ice (tile 4). A stair tile holds a 45-degree
    slope through its centre, so a flight climbs one row a column: tile 7 rises to the right, tile 6
    to the left. The lowest step sits in row 14 beside the floor, the top step in the row of the
    platform it leads to."""
    top = FLOOR - 4                                  # the platform's top row: people stand in row 10
    for k in range(4):
        fill(c0 + 4 + k, FLOOR - 1 - k, c0 + 4 + k, FLOOR - 1 - k, 7)     # up to the right, cols 164-167
        fill(c0 + 4 + k, FLOOR - k, c0 + 4 + k, FLOOR - 1, 1)             # solid under the steps
    fill(c0 + 8, top, c0 + 13, FLOOR - 1, 1)                              # platform, cols 168-173
    for k in range(4):
        fill(c0 + 17 - k, FLOOR - 1 - k, c0 + 17 - k, FLOOR - 1 - k, 6)   # down to the right, cols 174-177
        fill(c0 + 17 - k, FLOOR - k, c0 + 17 - k, FLOOR - 1, 1)
    fill(c0 + 24, FLOOR, c0 + 36, FLOOR, 4)                               # ice floor, cols 184-196


def section_fights(c0):
    """Columns 200-359: the people of the level, fights, weapons, items and objects.
    Walls three rows high (climbed with UP) part the rooms, so nobody sees into the next one.
    Kind 50 stats: 0 state (1 patrols), 1 subtype (4 the boss), 2 hit points, 3 counter,
    5/6 patrol limits (fixed point), 7/8 waits at the limits, 11 weapon class (0-3), 12 ammo a
    taken weapon holds, 15 status icon, 16 the hit points the bar is measured against.
    200-219 a fighter with bare hands; 220-239 one with a stick (class 1); 240-259 one with a
    gun (class 2); 260-279 empty (the partner waits at the window, section_scripts); 280-299 the
    boss (with a gun, class 3);
    300-359 the objects, one of each kind."""
    for c in (c0, c0 + 20, c0 + 40, c0 + 60, c0 + 80, c0 + 100):
        fill(c, FLOOR - 3, c, FLOOR - 1, 1)

    def person(col, sub, hp, weapon, ammo=0, state=1, left=3, right=3, waits=(10, 10), atlas=1):
        """A person of sprite 0: the enemies red (atlas 1), the partner green, the boss purple."""
        x = col * 16 + 8
        actor(50, x, stand_y(14), 0, atlas, 1,
              (state, sub, hp, 0, 0, (x - left * 16) << 10, (x + right * 16) << 10, waits[0], waits[1], 0,
               0, weapon, ammo, 0, 0, 0, hp))

    person(c0 + 12, 0, 40, 0)
    person(c0 + 32, 1, 40, 1, 30)
    person(c0 + 52, 2, 50, 2, 12)
    person(c0 + 92, 4, 99, 3, 20, atlas=4)      # the boss
    # the objects, each in its own room: 300-319 things to kick and carry, 320-339 things that
    # break, 340-359 hazards and the health pickup
    fill(c0 + 120, FLOOR - 3, c0 + 120, FLOOR - 1, 1)
    fill(c0 + 140, FLOOR - 3, c0 + 140, FLOOR - 1, 1)
    actor(10, (c0 + 104) * 16 + 8, stand_y(14), 1, 5, 1, (0, 12288, 0))      # pushable crate
    actor(21, (c0 + 108) * 16 + 8, stand_y(14), 4, 8, 1, (0, 1, 0, 0, 0, 0, 0, 0, 0))   # item
    actor(11, (c0 + 112) * 16 + 8, stand_y(14), 2, 6, 1, (0, 12288, 0))      # barrel
    actor(16, (c0 + 116) * 16 + 8, stand_y(14), 3, 7, 1, (0, 0, 0))          # breakable jar
    # a stack of three crates: stats[1] of each names the one it rests on (its id is its index)
    for k in range(3):
        actor(97, (c0 + 124) * 16 + 8, stand_y(14) - 16 * k, 5, 9, 1, (0, len(actors) - 1 if k else -1, 0, 0))
    # the floor mine: it goes off when the bottom of the player's box (7 px above the feet) is
    # within 5 px of its y
    actor(120, (c0 + 144) * 16 + 8, stand_y(14) - 7, 8, 12, 1, (0, 0))      # floor mine
    actor(31, (c0 + 150) * 16 + 8, stand_y(14), 7, 11, 1, (0, 0, 0))        # trap
    person(c0 + 152, 0, 40, 0, state=2, left=1, right=1)
    actor(25, (c0 + 156) * 16 + 8, stand_y(14), 6, 10, 1, (0, 0, 0))        # health pickup


def section_rounds(c0):
    """Columns 360-399: health, the death pit; and the level's end (columns 590-598).
    361     a ladder (rows 3-13) up to a platform at 362-365 (top row 3, stand in row 2): off its
            right edge the player hangs, and the drop from the hang (measured from 48 px below it)
            is 160 px, which costs all the hit points
    368     a health pickup (kind 25, sprite 30): back to 200 hit points
    372-374 the death pit: no floor, and trigger 108 in it (rows 15-16)
    397     a person (kind 50, subtype 0, 20 hit points) standing
    590-598 trigger 106: the level is complete"""
    fill(c0 + 1, 3, c0 + 1, FLOOR - 2, 2)
    fill(c0 + 2, 3, c0 + 5, 3, 1)
    actor(25, (c0 + 8) * 16 + 8, stand_y(14) - 8, 30, 30, 1, (0,))   # stats: scans read stats[0] of all
    fill(c0 + 12, FLOOR, c0 + 14, H - 1, 0)
    # 24 px tall: its redraw of the tiles over the sinking player (the area's rows and one more)
    # stays inside the map's 17 rows
    actor(108, (c0 + 12) * 16, FLOOR * 16, stats=(0, 48, 24))
    x = (c0 + 37) * 16 + 8
    actor(50, x, stand_y(14), 0, 0, 1,
          (0, 0, 20, 0, 0, (x - 48) << 10, (x + 48) << 10, 20, 20, stand_y(14) << 10, 7, 0, 0, 0, 0, 0, 20))
    actor(106, 590 * 16, 12 * 16, stats=(0, 9 * 16, 48))


def unit(col, colour=1, stats=(), row=14):
    """A person (kind 50, sprite 0) standing in row row (14: on the floor) of column col, facing
    left; returns its id, which is its index in the actor list. Stats: 0 state, 1 subtype, 2 HP,
    5/6 the patrol range (fixed point), 7/8 the waits at its ends, 16 the full HP."""
    x = col * 16 + 8
    st = list(stats) or [0, 0, 20, 0, 0, (x - 16) << 10, (x + 16) << 10, 15, 15, 0, 0, 0, 0, 0, 0, 0, 20]
    actor(50, x, stand_y(row), 0, colour, 1, st)
    return len(actors) - 1


def section_scripts(c0):
    """Columns 400-519: cutscene scripts, key-hint boxes, the cutscene window, the arena, the
    chase on foot, the reset trigger. Data blocks 1-5 hold the scripts (GameWorld.loadBlock).
    401-417 a stage two rows high (people stand in row 12, above the letterbox's bottom bar), with
            two stairs up at 401-402 and down at 416-417
    403     trigger 107 runs script 0 on the people of 406-415 (the letterbox; * skips it):
            A (410) walks to 407 and is let go at the end; B (412) is turned, plays the states of
            opcodes 7, 8, 15, 16 and 14, then is killed; C (413) is removed, D (414) hidden (it
            starts inert, block 11, so its hidden body neither acts nor stops the player); the
            player looks on (opcode 5), strikes (6) E (408) and F (409) down, crouches (10) and
            stands (11); the camera pans to centre 409 (4), the player and the people in view;
            event 20 sounds (2)
    423-425 trigger 109: the hint box for UP (icon hintIconAnims[2] = sprite 14 anim 7)
    434     trigger 114: the cutscene window, columns 432-446 (power level-up with the partner)
    439     trigger 115: the arena in the same columns: four fighters, two at a time at its walls
    460     trigger 110: the chase on foot; 466-467 a wall three rows high: standing at it raises
            the alarm and a pursuer comes from behind
    480     trigger 103 ends the chase (and, when GameWorld.resetRequested, ends the round as won)
    500     trigger 101 (its overlay)"""
    player_id = next(i for i, a in enumerate(actors) if a.startswith('0 '))
    stage = FLOOR - 2
    for k in range(2):
        fill(c0 + 1 + k, FLOOR - 1 - k, c0 + 1 + k, FLOOR - 1 - k, 7)     # up to the right
        fill(c0 + 1 + k, FLOOR - k, c0 + 1 + k, FLOOR - 1, 1)
        fill(c0 + 17 - k, FLOOR - 1 - k, c0 + 17 - k, FLOOR - 1 - k, 6)   # down to the right
        fill(c0 + 17 - k, FLOOR - k, c0 + 17 - k, FLOOR - 1, 1)
    fill(c0 + 3, stage, c0 + 15, FLOOR - 1, 1)
    actor(22, (c0 + 3) * 16, stand_y(stage - 1), 26, 26, 0, (0,))    # the stage lamp
    actor(107, (c0 + 3) * 16, 12 * 16, stats=(0, 16, 48, 0))
    a = unit(c0 + 10, row=stage - 1)
    b = unit(c0 + 12, row=stage - 1)
    c = unit(c0 + 13, 2, row=stage - 1)
    d = unit(c0 + 14, 2, row=stage - 1)
    e = unit(c0 + 8, 3, row=stage - 1)
    f = unit(c0 + 9, 3, row=stage - 1)
    blocks.append((11, [d, 0x200]))
    # script 0: (opcode, step, event, unit, target index, second unit); targets: 0 column 407,
    # 1 the camera's centre at column 409, y 140 (the view's top at y 8, as it follows the player)
    script = [(4, 0, 0, 0, 1, 0), (5, 0, 0, 0, 0, 0),
              (0, 2, 0, a, 0, 0),
              (2, 4, 20, 1000, 0, 0),
              (13, 6, 0, b, 0, 0), (7, 6, 0, b, 0, 0),
              (8, 10, 0, b, 0, 0),
              (15, 14, 0, b, 0, 0),
              (16, 18, 0, b, 0, 0),
              (14, 20, 0, b, 0, 0),
              (9, 22, 0, b, 0, 0),
              (12, 24, 0, c, 0, 0), (17, 24, 0, d, 0, 0),
              (6, 26, 0, e, 0, f),
              (10, 30, 0, player_id, 0, 0),
              (11, 34, 0, player_id, 0, 0)]
    blocks.append((1, [40]))                       # step counts
    blocks.append((2, [a]))                        # the unit each script lets go
    blocks.append((3, [0] + [v for cmd in script for v in cmd]))
    blocks.append((4, [0, (c0 + 7) * 16 + 8, (c0 + 9) * 16]))
    blocks.append((5, [0, stand_y(stage - 1), 140]))
    actor(109, (c0 + 23) * 16, 12 * 16, stats=(0, 48, 48, 2))
    left = (c0 + 32) * 16
    actor(22, left, stand_y(14), 25, 25, 0, (0,))                    # the walls' posts
    actor(22, left + 240 - 8, stand_y(14), 25, 25, 0, (0,))
    actor(22, (c0 + 34) * 16, 10 * 16, 27, 27, 0, (0,))              # the window's sign
    actor(114, (c0 + 34) * 16, 12 * 16, stats=(0, 16, 48, left, left + 240))
    # the partner (block 30, green) waits at the window, standing (state 0), with story step 3
    # (stats[14]): with it trigger 114 raises the power level 0 to 1 and the player walks up to the
    # partner and throws it. The scripted moves (player states 61, 63) then hand it the chase of
    # state 4, kind 50's only way to go after the player; it spars. More than the 100 hit points
    # the throw takes (kind-50 state 11), else it dies in the throw and its blast costs the player
    # 100.
    x = (c0 + 36) * 16 + 8
    blocks.append((30, [unit(c0 + 36, 2, (0, 3, 250, 0, 0, (x - 48) << 10, (x + 48) << 10, 10, 10, 0,
                                         0, 0, 0, 0, 3, 0, 250))]))
    actor(115, (c0 + 39) * 16, 12 * 16, stats=(0, 16, 48, 4, 0, 1))
    actor(22, (c0 + 60) * 16, 12 * 16, 28, 28, 0, (0,))              # the chase's warning sign
    actor(110, (c0 + 60) * 16, 12 * 16, stats=(0, 16, 48))
    fill(c0 + 66, 12, c0 + 67, 14, 1)
    actor(22, (c0 + 80) * 16, stand_y(14), 29, 29, 0, (0,))           # the reset post
    actor(103, (c0 + 80) * 16, 12 * 16, stats=(0, 16, 48))
    actor(101, (c0 + 100) * 16, 12 * 16, stats=(0, 16, 48))


def section_ending(c0):
    """Columns 520-589: the ending scene with the searchlight.
    522      trigger 105 starts the scene: the searchlight (kind 96, its marker; hidden until then)
             hunts the player, and 16 ticks in its light cost 25 hit points
    526-528  a wall three tiles high (kind 20, in front of the player): cover for a standing player
    533-535  three crates (kind 97): cover for a crouching player; the light breaks a crate it
             rests on for long
    540-541  two stacks of two crates (the upper one holds the id of the one below in stats[1])
    536-538, 544-546, 552-554, 560-562, 568-570, 576-578, 582-584  walls, at most 8 columns
             apart from 537 on: a player who leaves a wall while its sweep is far off reaches
             the next before the light has held him 16 ticks; 556-558, 572-574 crates
    587      trigger 103 puts the searchlight out (the level's end follows at 590)
    The searchlight comes before the crates in the actor list, so a crate it breaks goes in the
    same tick."""
    actor(105, (c0 + 2) * 16, 12 * 16, stats=(0, 16, 48))
    actor(96, (c0 + 2) * 16, 64, -1, 0, 10)

    def wall(col):
        actor(20, col * 16 + 8, FLOOR * 16, 20, 20, 2)

    def crate(col, y=stand_y(14), below=-1):
        actor(97, col * 16 + 8, y, 21, 21, 2, (0, below))
        return len(actors) - 1          # the crate's id: level actors are numbered in file order

    for w in (c0 + 7, c0 + 17, c0 + 25, c0 + 33, c0 + 41, c0 + 49, c0 + 57, c0 + 63):
        wall(w)
    for c in range(c0 + 13, c0 + 16):
        crate(c)
    for c in (c0 + 20, c0 + 21):
        crate(c, stand_y(14) - 16, crate(c))
    for c in list(range(c0 + 36, c0 + 39)) + list(range(c0 + 52, c0 + 55)):
        crate(c)
    actor(103, (c0 + 67) * 16, 12 * 16, stats=(0, 16, 48))


def other_levels():
    """Levels 1 and up (level1.txt, ...): the lane chase, the rope scene and the arena."""
    level_lanes()
    write_level(1)
    level_ropes()
    write_level(2)
    level_arena()
    write_level(3)


def level_lanes():
    """Level 1, the lane chase: 200 x 17 tiles. Actor.initLevel puts the three lanes at rows 7, 10
    and 13 (y 112, 160, 208 px, from the map height). The player starts in trigger 100, which makes
    it GameWorld.playerActor (a boarding rider marks it), and in trigger 102, which hides it and
    starts the vehicle (kind 1, GameWorld.mainActor) in lane 0; the player then rides along.
    Trigger 111 (x 960) sends a chaser, trigger 112 (x 2400) the boss chaser (red bar); both are
    taken from the hidden kind-90 actors, each with the hidden rider (kind 50) and the boss rider's
    bomb (kind 17). Obstacles (kind 91) stand in the lanes. Trigger 106 near the end wins the level.
    Block 10 names the three lane warnings (GameWorld.playerSlots), block 11 sets the start flags
    (0x200 inert, 0x100 hidden, 0x1000 out of the lane collisions), block 12 the roadside scenery."""
    new_level(200, 17)
    fill(0, FLOOR, W - 1, H - 1, 1)
    lanes = [112, 160, 208]
    actor(0, 40, stand_y(14), 0, 0, 1, (0, 0, 0))
    vehicle = actor(1, 40, lanes[0], 10, 40, 1)
    warnings = [actor(22, 0, y, 13, 43, 2) for y in lanes]
    triggers = [actor(100, 16, 192, stats=(0, 64, 64)),
                actor(102, 16, 192, stats=(0, 64, 64)),
                actor(111, 960, 96, stats=(0, 16, 140)),
                actor(112, 2400, 96, stats=(0, 16, 140)),
                actor(106, (W - 10) * 16, 96, stats=(0, 16, 140))]
    chasers = [actor(90, 0, lanes[1], 11, 41, 1) for _ in range(2)]
    rider = actor(50, 0, lanes[1], 0, 1, 1)
    bomb = actor(17, 0, lanes[1], 15, 44, 2)
    for x, lane in ((700, 1), (1300, 0), (1700, 2), (2000, 1), (2800, 0), (2900, 2)):
        actor(91, x, lanes[lane], 12, 42, 1)
    blocks.append((10, warnings))
    flags = [(vehicle, 0x200), (rider, 0x300), (bomb, 0x1100)] + [(t, 0x1000) for t in triggers] + \
        [(c, 0x300) for c in chasers]
    blocks.append((11, [v for pair in flags for v in pair]))
    # scenery: type (10, 12, 14 scroll), sprite, atlas, screen x, map y
    blocks.append((12, [10, 16, 45, 40, 64, 12, 17, 46, 160, 64, 14, 18, 47, 290, 72]))


def level_ropes():
    """Level 2, the rope scene: 60 x 40 tiles. A floor in row 8 (people stand in row 7) with a shaft
    in columns 21-31 down to the floor in row 36. The player starts in trigger 104 and runs to the
    middle of the shaft (x 424), where it takes the middle rope (states 80, 81). Block 13 sets the
    rope box (Actor.setViewBounds: x 384, y 48, 80 x 80 px: the middle rope at x 424, the side ropes at
    344 and 504, hanging from y 128 to the shaft floor) and makes the two rope enemies
    (Actor.spawnUnit, leftRopeEnemy on the left rope and rightRopeEnemy on the right), which run in from
    x 184 and climb down their ropes. The ropes are drawn while the trigger box is in view, so it is
    wide and tall; it holds the shaft floor up to x 464, and a player who left it and came back
    would take the rope again (a trigger fires again on entering): the floor's triggers lie in it.
    Down the rope (x 424, column 26), the player walks right: trigger 114 at column 27 is the
    cutscene window of the shaft floor (columns 21-35), where the partner (block 30, column 24)
    waits with story step 4, which raises the power level 1 to 2 (energy 120, so # can pay a slow).
    The partner stands behind the landing point, out of the player's way, 32 px from it (a person
    holds the steps of a player behind it closer than 32 px: Actor.shouldBackOff), and does not go
    after him until hit. From the window's trigger the player walks (state 91) to within 33 px of
    it, a few px, so that no rope enemy gets between them and holds him there for good; they spar
    (player states 63 and 51, partner 90) while the slow lasts, which costs the partner about 100 of
    its 250 hit points; then it fights (state 4). Trigger 106 right of the window's trigger (columns
    28-30, inside the window) wins the level; the right rope enemy lands at its end (x 504)."""
    new_level(60, 40)
    fill(0, 8, 20, H - 1, 1)
    fill(32, 8, W - 1, H - 1, 1)
    fill(21, 36, 31, H - 1, 1)
    fill(0, 0, 0, H - 1, 1)
    fill(W - 1, 0, W - 1, H - 1, 1)
    actor(0, 280, stand_y(7), 0, 0, 1, (0, 0, 0))
    actor(104, 264, 80, stats=(0, 200, 520))
    actor(106, 28 * 16, 35 * 16, stats=(0, 48, 16))
    blocks.append((13, [384, 48, 80, 80, 0]))
    actor(114, 27 * 16, 33 * 16, stats=(0, 16, 48, 21 * 16, 21 * 16 + 240))
    x = 24 * 16 + 8
    blocks.append((30, [unit(24, 2, (0, 3, 250, 0, 0, (x - 16) << 10, (x + 16) << 10, 10, 10, 0,
                                     0, 0, 0, 0, 4, 0, 250), row=35)]))


def level_arena():
    """Level 3, the arena: 40 x 17 tiles, the floor in row 15. The player starts at column 2. Trigger
    115 at column 12 closes the arena (columns 5-19) and, with the partner (block 30, story step 5)
    and the power level 2, raises the energy to 180, so # can pay a stun; its fighters are the
    partner (stats[4] 4: set 16 px inside the left wall) and one with bare hands at the right wall.
    Beaten, they open the arena; trigger 106 (columns 35-37) wins the level, and level 0 follows."""
    new_level(40, 17)
    fill(0, FLOOR, W - 1, H - 1, 1)
    fill(0, 0, 0, H - 1, 1)
    fill(W - 1, 0, W - 1, H - 1, 1)
    actor(0, 2 * 16 + 8, stand_y(14), 0, 0, 1, (0, 0, 0))
    actor(115, 12 * 16, 12 * 16, stats=(0, 16, 48, 2, 4, 0))
    x = 15 * 16 + 8
    blocks.append((30, [unit(15, 2, (0, 3, 250, 0, 0, (x - 16) << 10, (x + 16) << 10, 10, 10, 0,
                                     0, 0, 0, 0, 5, 0, 250))]))
    actor(106, 35 * 16, 12 * 16, stats=(0, 48, 48))


def main():
    fill(0, FLOOR, W - 1, H - 1, 1)
    fill(0, 0, 0, H - 1, 1)
    fill(W - 1, 0, W - 1, H - 1, 1)
    section_start(0)
    section_ledges(40)
    section_low(80)
    section_climb(120)
    section_slopes(160)
    section_fights(200)
    section_rounds(360)
    section_scripts(400)
    section_ending(520)
    write_level(0)
    other_levels()


if __name__ == '__main__':
    main()
