import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation player over the /anim.bin tables, and the map actor / hero / battle unit.
 *
 * The seven static tables are filled per animation set by GameCanvas.loadAnimSet; the set of
 * a sprite is its kind. This class reads them as:
 *   modules[k]       4 shorts each: x, y, w, h of a rectangle in the sprite's image
 *   frameOffsets[k]  frame f is made of the parts frameParts[k][frameOffsets[k][f] ..
 *                    frameOffsets[k][f + 1]) (4 shorts per part)
 *   frameParts[k]    parts: module, dx, dy, transform (javax.microedition.lcdui.game.Sprite.TRANS_*)
 *   animOffsets[k]   animation a is made of the steps animOffsets[k][a] .. animOffsets[k][a + 1]
 *   stepFrames[k]    frame of each step (unsigned)
 *   stepDurations[k] duration of each step in update() calls (unsigned, 0 counts as 1)
 *   stepOffsets[k]   dx, dy of each step (two signed bytes per step)
 */
final class Sprite
{
	static short[][] modules, frameOffsets, frameParts, animOffsets;
	static byte[][] stepFrames, stepDurations, stepOffsets;

	/** Animation set (first constructor argument). */
	int kind;
	/** imageCache index of the image (second constructor argument). */
	int imageIndex, baseImageIndex;
	Image image;

	int posX, posY;
	int homeX, homeY;
	/** Scripted movement: attrs[0] == 2 walks to the target, attrs[0] == 4 wanders round home. */
	int targetX, targetY, speedX, speedY, accelX, accelY;
	/** Hit box relative to the position: x, y, w, h. */
	int[] bounds;
	/** 16 script state values. */
	short[] attrs;
	/** 25 stats; battle units made by copyFrom share the array of their hero. */
	int[] heroValues;
	/** 40 status values; allocated by the callers that use them. */
	int[] statusValues;
	/** Skill list head (itemId = count = -1); entries follow next: itemId = skill, count = level. */
	Effect skills;
	/** Script arguments in pairs. */
	short[] argList;
	/** Waypoints x, y; pairCount pairs are in use. */
	int[] pairs;
	int pairCount;

	/** Current animation; a direct write takes effect at the next update or paint. */
	int action;
	int lastAction;
	/** Attached sprite, drawn by paintOverlay while its attrs[1] is 1. */
	Sprite shadow;

	boolean visible, enabled, dirty;
	/** The animation has ended (or there is none). */
	boolean animationEnded;
	/** The animation loops. */
	boolean looping;

	private int playing, step, timer, waypoint;

	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DY = { -1, 0, 1, 0 };
	private static final int DEFAULT_STEP = 4;
	private static final int WANDER_STEP = 2;
	/** x' = a*x + b*y, y' = c*x + d*y for the transforms 0..7. */
	private static final int[] MATRIX = {
		1, 0, 0, 1,    // TRANS_NONE
		1, 0, 0, -1,   // TRANS_MIRROR_ROT180
		-1, 0, 0, 1,   // TRANS_MIRROR
		-1, 0, 0, -1,  // TRANS_ROT180
		0, 1, 1, 0,    // TRANS_MIRROR_ROT270
		0, -1, 1, 0,   // TRANS_ROT90
		0, 1, -1, 0,   // TRANS_ROT270
		0, -1, -1, 0   // TRANS_MIRROR_ROT90
	};
	private static final int[] box = new int[4];

	Sprite(int kind, int imageId, int anim)
	{
		this.kind = kind;
		imageIndex = imageId;
		attrs = new short[16];
		// A 16x16 box above the position, as the heroes get; the scene data gives no other.
		bounds = new int[] { -8, -10, 16, 16 };
		heroValues = new int[25];
		pairs = new int[8];
		looping = true;
		visible = true;
		enabled = true;
		setAnim(anim);
	}

	Sprite(int kind, int imageId, int anim, Image image, boolean loop)
	{
		this(kind, imageId, anim);
		this.image = image;
		looping = loop;
	}

	void setImage(Image image)
	{
		this.image = image;
	}

	void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	void copyFrom(Sprite other)
	{
		heroValues = other.heroValues;
	}

	void release()
	{
		image = null;
		argList = null;
		if (shadow != null)
		{
			shadow.release();
			shadow = null;
		}
	}

	/** Restarts the animation and drops any scripted move target; a wanderer takes its position as home. */
	void reset()
	{
		if (attrs[0] == 4)
		{
			homeX = posX;
			homeY = posY;
		}
		targetX = posX;
		targetY = posY;
		speedX = speedY = accelX = accelY = 0;
		setAnim(action);
	}

	/** Clears the state values, waypoints and skill entries. */
	void prepare()
	{
		for (int i = 0; i < attrs.length; i++)
		{
			attrs[i] = 0;
		}
		pairCount = 0;
		if (skills != null)
		{
			skills.next = null;
		}
		reset();
	}

	void setParam(int index, int value)
	{
		attrs[index] = (short) value;
	}

	void setPose(int anim, int loop)
	{
		setAnim(anim);
		looping = loop != 0;
	}

	/** Turns to face x, y with animation 0..3 (the third argument is not used). */
	void faceTowards(int x, int y, int mode)
	{
		int dir = GameCanvas.directionTo(posX, posY, x, y);
		if (dir >= 0 && hasAnim(dir))
		{
			setAnim(dir);
		}
	}

	void addPair(int x, int y)
	{
		if (pairCount * 2 + 2 > pairs.length)
		{
			int[] grown = new int[pairs.length * 2];
			System.arraycopy(pairs, 0, grown, 0, pairs.length);
			pairs = grown;
		}
		pairs[pairCount * 2] = x;
		pairs[pairCount * 2 + 1] = y;
		pairCount++;
	}

	int argCount()
	{
		return argList == null ? 0 : argList.length >> 1;
	}

	// ---- skills

	void addSkill(int id, int level)
	{
		if (skills == null)
		{
			skills = Effect.obtain();
			skills.itemId = -1;
			skills.count = -1;
		}
		Effect e = Effect.obtain();
		e.itemId = id;
		e.count = level;
		skills.append(e);
	}

	boolean hasSkill(int id)
	{
		for (Effect e = skills == null ? null : skills.next; e != null; e = e.next)
		{
			if (e.itemId == id)
			{
				return true;
			}
		}
		return false;
	}

	/** Index 0 is the list head. */
	int skillAt(int index)
	{
		return skills.at(index).itemId;
	}

	int skillCount()
	{
		return skills == null ? 0 : skills.size() - 1;
	}

	// ---- animation

	private boolean hasAnim(int anim)
	{
		short[] offs;
		return animOffsets != null && kind >= 0 && kind < animOffsets.length && (offs = animOffsets[kind]) != null
			&& anim >= 0 && anim < offs.length - 1 && offs[anim + 1] > offs[anim];
	}

	void setAnim(int anim)
	{
		action = playing = anim;
		step = timer = 0;
		animationEnded = !hasAnim(anim);
	}

	/** Jumps to a step of the current animation. */
	void setFrame(int index)
	{
		setAnim(action);
		if (!animationEnded)
		{
			int len = animOffsets[kind][action + 1] - animOffsets[kind][action];
			step = Math.max(0, Math.min(index, len - 1));
		}
	}

	void start()
	{
		setFrame(0);
	}

	void stop()
	{
		animationEnded = true;
	}

	/** Absolute step index of the shown step, or -1. */
	private int currentStep()
	{
		if (action != playing)
		{
			setAnim(action);
		}
		if (!hasAnim(action))
		{
			return -1;
		}
		int base = animOffsets[kind][action];
		if (step >= animOffsets[kind][action + 1] - base)
		{
			step = 0;
		}
		return base + step;
	}

	private void advance()
	{
		int s = currentStep();
		if (s < 0)
		{
			animationEnded = true;
			return;
		}
		if (animationEnded || ++timer < (stepDurations[kind][s] & 0xff))
		{
			return;
		}
		timer = 0;
		if (s + 1 < animOffsets[kind][action + 1])
		{
			step++;
		}
		else if (looping)
		{
			step = 0;
		}
		else
		{
			animationEnded = true;
		}
	}

	/** Per frame: animation, scripted movement, attached sprite. */
	void update()
	{
		advance();
		if (attrs[0] == 2)
		{
			posX = approach(posX, targetX, speedX);
			posY = approach(posY, targetY, speedY);
			speedX += accelX;
			speedY += accelY;
			if (posX == targetX && posY == targetY)
			{
				attrs[0] = 0;
			}
		}
		else if (attrs[0] == 4)
		{
			wander();
		}
		if (shadow != null && shadow.attrs[1] == 1)
		{
			shadow.looping = attrs[10] != 0;
			shadow.update();
			if (shadow.animationEnded)
			{
				shadow.attrs[1] = 0;
			}
		}
	}

	/** One step from pos by speed; lands on target when it would pass it or not get closer. */
	private static int approach(int pos, int target, int speed)
	{
		int next = pos + speed;
		if (pos == target || speed == 0 || (speed > 0) != (target > pos)
			|| (speed > 0 ? next >= target : next <= target))
		{
			return target;
		}
		return next;
	}

	/** attrs[7] == 2 with waypoints: visits them in turn; otherwise random points within attrs[8] of home. */
	private void wander()
	{
		if (posX == targetX && posY == targetY)
		{
			if (action >= 4 && action < 8 && hasAnim(action - 4))
			{
				setAnim(action - 4);
			}
			if (GameCanvas.randomRange(0, 32) != 0)
			{
				return;
			}
			int r = attrs[8];
			if (attrs[7] == 2 && pairCount > 0)
			{
				waypoint = (waypoint + 1) % pairCount;
				targetX = pairs[waypoint * 2];
				targetY = pairs[waypoint * 2 + 1];
			}
			else if (r > 0)
			{
				targetX = Math.max(0, homeX + GameCanvas.randomRange(-r, r + 1));
				targetY = Math.max(0, homeY + GameCanvas.randomRange(-r, r + 1));
			}
			return;
		}
		int dir = GameCanvas.directionTo(posX, posY, targetX, targetY);
		int dist = Math.min(WANDER_STEP, Math.abs(dir == 0 || dir == 2 ? targetY - posY : targetX - posX));
		dist = clearDistance(dir, dist, false);
		if (dist <= 0)
		{
			targetX = posX;
			targetY = posY;
			return;
		}
		if (action != 4 + dir && hasAnim(4 + dir))
		{
			setAnim(4 + dir);
		}
		posX += DX[dir] * dist;
		posY += DY[dir] * dist;
	}

	/**
	 * Player control: UP/2, RIGHT/6, DOWN/8, LEFT/4 walk attrs[15] pixels per call (DEFAULT_STEP
	 * when 0) with animation 4..7, or 8..11 while action is 8 or more; no key turns 4..7 back to
	 * 0..3. Blocked moves slide round corners (GameCanvas.chooseDirection).
	 */
	void tick()
	{
		if (GameCanvas.modeCode != 0)
		{
			return;                        // no walking while a dialog or a window is up
		}
		int dir = GameCanvas.isKeyHeld(258) ? 0 : GameCanvas.isKeyHeld(4112) ? 1
			: GameCanvas.isKeyHeld(16388) ? 2 : GameCanvas.isKeyHeld(1032) ? 3 : -1;
		if (dir < 0)
		{
			if (action >= 4 && action < 8)
			{
				setAnim(action - 4);
			}
			return;
		}
		int anim = (action >= 8 ? 8 : 4) + dir;
		if (action != anim)
		{
			setAnim(anim);
		}
		int speed = attrs[15] > 0 ? attrs[15] : DEFAULT_STEP;
		int dist = clearDistance(dir, speed, true);
		if (dist <= 0)
		{
			// Only a wall corner is slid round; an actor or the world border just stops the hero.
			if (clearDistance(dir, speed, false) > 0)
			{
				return;
			}
			dir = GameCanvas.chooseDirection(posX + bounds[0], posY + bounds[1], Math.max(0, bounds[2] - 1),
				Math.max(0, bounds[3] - 1), dir);
			if (dir < 0 || (dist = clearDistance(dir, speed, true)) <= 0)
			{
				return;
			}
		}
		posX += DX[dir] * dist;
		posY += DY[dir] * dist;
	}

	/**
	 * How far the hit box can move up to dist pixels in dir: map tiles for both leading corners;
	 * for the player also other active actors and the world border.
	 */
	private int clearDistance(int dir, int dist, boolean player)
	{
		int x = posX + bounds[0];
		int y = posY + bounds[1];
		int x2 = x + Math.max(0, bounds[2] - 1);
		int y2 = y + Math.max(0, bounds[3] - 1);
		int ax = dir == 1 ? x2 : x;
		int ay = dir == 2 ? y2 : y;
		int bx = dir == 3 ? x : x2;
		int by = dir == 0 ? y : y2;
		dist = Math.min(GameCanvas.findClearDistance(ax, ay, dir, dist), GameCanvas.findClearDistance(bx, by, dir, dist));
		if (dist > 0 && player)
		{
			short own = attrs[1];
			attrs[1] = 0;
			int block = GameCanvas.probeBlockDistance(x, y, bounds[2], bounds[3], dir, dist);
			attrs[1] = own;
			if (block >= 0 && block < dist)
			{
				dist = block;
			}
			while (dist > 0 && (GameCanvas.isOutsideWorld(ax + DX[dir] * dist, ay + DY[dir] * dist)
				|| GameCanvas.isOutsideWorld(bx + DX[dir] * dist, by + DY[dir] * dist)))
			{
				dist--;
			}
		}
		return dist;
	}

	// ---- drawing

	private boolean hasFrame(int frame)
	{
		short[] offs;
		return frameOffsets != null && kind >= 0 && kind < frameOffsets.length && (offs = frameOffsets[kind]) != null
			&& frame >= 0 && frame < offs.length - 1;
	}

	/** Fills box with minX, minY, maxX, maxY of the frame's parts; false if it has none. */
	private boolean frameBounds(int frame)
	{
		if (!hasFrame(frame))
		{
			return false;
		}
		short[] mod = modules[kind];
		short[] part = frameParts[kind];
		int end = frameOffsets[kind][frame + 1];
		box[0] = box[1] = Integer.MAX_VALUE;
		box[2] = box[3] = Integer.MIN_VALUE;
		for (int p = frameOffsets[kind][frame]; p < end; p += 4)
		{
			int m = part[p] << 2;
			boolean swap = (part[p + 3] & 4) != 0;
			box[0] = Math.min(box[0], part[p + 1]);
			box[1] = Math.min(box[1], part[p + 2]);
			box[2] = Math.max(box[2], part[p + 1] + mod[m + (swap ? 3 : 2)]);
			box[3] = Math.max(box[3], part[p + 2] + mod[m + (swap ? 2 : 3)]);
		}
		return box[0] <= box[2];
	}

	int getWidth(int frame)
	{
		return frameBounds(frame) ? box[2] - box[0] : 0;
	}

	int getHeight(int frame)
	{
		return frameBounds(frame) ? box[3] - box[1] : 0;
	}

	/** Transform of drawing with inner first, then outer. */
	private static int compose(int outer, int inner)
	{
		int o = outer << 2;
		int i = inner << 2;
		int a = MATRIX[o] * MATRIX[i] + MATRIX[o + 1] * MATRIX[i + 2];
		int b = MATRIX[o] * MATRIX[i + 1] + MATRIX[o + 1] * MATRIX[i + 3];
		int c = MATRIX[o + 2] * MATRIX[i] + MATRIX[o + 3] * MATRIX[i + 2];
		int d = MATRIX[o + 2] * MATRIX[i + 1] + MATRIX[o + 3] * MATRIX[i + 3];
		for (int t = 0; t < 8; t++)
		{
			if (MATRIX[t * 4] == a && MATRIX[t * 4 + 1] == b && MATRIX[t * 4 + 2] == c && MATRIX[t * 4 + 3] == d)
			{
				return t;
			}
		}
		return inner;
	}

	/**
	 * Draws a frame with its origin at x, y. A transform is applied to the frame's bounding box,
	 * which keeps its top-left corner.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int transform)
	{
		if (image == null || !hasFrame(frame))
		{
			return;
		}
		transform &= 7;
		int bx = 0, by = 0, bw = 0, bh = 0;
		if (transform != 0 && frameBounds(frame))
		{
			bx = box[0];
			by = box[1];
			bw = box[2] - bx;
			bh = box[3] - by;
		}
		int a = MATRIX[transform << 2], b = MATRIX[(transform << 2) + 1];
		int c = MATRIX[(transform << 2) + 2], d = MATRIX[(transform << 2) + 3];
		short[] mod = modules[kind];
		short[] part = frameParts[kind];
		int end = frameOffsets[kind][frame + 1];
		for (int p = frameOffsets[kind][frame]; p < end; p += 4)
		{
			int m = part[p] << 2;
			int t = part[p + 3] & 7;
			int mw = mod[m + 2];
			int mh = mod[m + 3];
			int px = part[p + 1];
			int py = part[p + 2];
			if (transform != 0)
			{
				int w = (t & 4) == 0 ? mw : mh;
				int h = (t & 4) == 0 ? mh : mw;
				px -= bx;
				py -= by;
				int x0 = a * px + b * py, x1 = a * (px + w) + b * (py + h);
				int y0 = c * px + d * py, y1 = c * (px + w) + d * (py + h);
				px = bx + Math.min(x0, x1) - Math.min(0, a * bw + b * bh);
				py = by + Math.min(y0, y1) - Math.min(0, c * bw + d * bh);
				t = compose(transform, t);
			}
			g.drawRegion(image, mod[m], mod[m + 1], mw, mh, t, x + px, y + py, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** drawFrame(g, frame, x, y, 0) with the frame given last. */
	void drawFrame(Graphics g, int x, int y, int frame)
	{
		drawFrame(g, frame, x, y, 0);
	}

	/** drawFrame(g, frame, x, y, 0). */
	void paintAt(Graphics g, int frame, int x, int y)
	{
		drawFrame(g, frame, x, y, 0);
	}


	/** Draws the current animation step at the position minus the camera. */
	void paint(Graphics g, int camX, int camY)
	{
		int s = currentStep();
		if (s >= 0)
		{
			drawFrame(g, stepFrames[kind][s] & 0xff, posX - camX + stepOffsets[kind][s << 1],
				posY - camY + stepOffsets[kind][(s << 1) + 1], 0);
		}
	}

	void paintOverlay(Graphics g, int camX, int camY)
	{
		if (shadow != null && shadow.attrs[1] == 1)
		{
			shadow.setPosition(posX, posY);
			shadow.paint(g, camX, camY);
		}
	}

	/** Whether the current frame at the position meets the view rectangle. */
	boolean isInView(int camX, int camY, int width, int height)
	{
		int x0 = posX, y0 = posY, x1 = posX, y1 = posY;
		int s = currentStep();
		if (s >= 0 && frameBounds(stepFrames[kind][s] & 0xff))
		{
			x0 += stepOffsets[kind][s << 1];
			y0 += stepOffsets[kind][(s << 1) + 1];
			x1 = x0 + box[2];
			y1 = y0 + box[3];
			x0 += box[0];
			y0 += box[1];
		}
		return x1 >= camX && x0 <= camX + width && y1 >= camY && y0 <= camY + height;
	}
}
