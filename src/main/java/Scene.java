/**
 * Pooled node of the battle/event action machine (not SceneNode, which is the UI tree).
 *
 * Each turn action, target hit, animation wait, event script or battle dialog is a Scene with a
 * type, the action parameters (acting unit, action kind, skill/item id, targets), a 40-int effect
 * snapshot and sub-scenes. The behaviour of each type lives in static GameCanvas handlers; see
 * {@link #begin()} and {@link #run()} for the table.
 *
 * Protocol of one frame, {@link #update()} on the top scene:
 * status 0 (new or cleared): status becomes 1 and the type's init handler runs once.
 * status 1 (running): the unfinished sub-scenes are updated first, then the type's update handler
 * runs and elapsed grows by one. The handlers set status 3 when they are done.
 * status 3: finished (or, when created with mode 1, dormant until clear()). Its sub-scenes still
 * run until they are finished too; a scene counts as complete only when it and all of its
 * sub-scenes are.
 *
 * Top-level scenes form a chain (append/last) that runs one after the other. The caller sets
 * {@link #finished} true before update(); update() clears it while anything in the chain is
 * still incomplete.
 */
final class Scene {
    /** Set true by the caller before update(); cleared by update() while the chain still runs. */
    static boolean finished;
    /** Battle mode to change to once the current scene has finished. */
    static int nextBattleMode;

    private static Scene[] pool = new Scene[0];
    private static int free;

    /** Handler table selector; see begin() and run(). */
    int type;
    /** Second argument of setType: 1 creates the scene dormant (status 3) until clear(). */
    int mode;
    /** 0 new, 1 running, 3 finished. */
    int status;
    /** Per-type phase used by the handlers. */
    int state;
    /** Update-handler calls since the scene (re)started. */
    int elapsed;
    /** Script cursor (type 2), hit percent (type 5), flagTable row (type 11). */
    int position;
    /** Acting unit. */
    int actorIndex;
    /** Action kind: 0 attack, 1 skill, 2 item. */
    int kind;
    /** Skill/item id, or animation id. */
    int arg;
    /** Number of targets (0 in setOrigin means the default of 3). */
    int count;
    /** scriptTable row of the action. */
    int scriptId;
    /** Target unit indices (-1 = boss); addTarget appends. */
    int[] targets = new int[6];
    /** Snapshot of GameCanvas.effectValues (40 ints), taken right after clearValues(). */
    int[] values = new int[40];
    /** Sub-scenes in the order they were added. */
    Scene[] subScenes = new Scene[4];
    int memberCount;
    /** Next top-level scene of the chain. */
    private Scene next;

    private Scene() {
    }

    static void initPool() {
        pool = new Scene[32];
        for (free = 0; free < pool.length; free++) {
            pool[free] = new Scene();
        }
    }

    /** A cleared scene from the pool, or a new one when the pool is empty. */
    static Scene obtain() {
        Scene s;
        if (free > 0) {
            s = pool[--free];
            pool[free] = null;
        } else {
            s = new Scene();
        }
        s.type = 0;
        s.mode = 0;
        s.status = 0;
        s.state = 0;
        s.elapsed = 0;
        s.position = 0;
        s.actorIndex = 0;
        s.kind = 0;
        s.arg = 0;
        s.count = 0;
        s.scriptId = 0;
        for (int i = 0; i < s.targets.length; i++) {
            s.targets[i] = 0;
        }
        s.memberCount = 0;
        s.next = null;
        return s;
    }

    /** Sets the type; mode 1 makes the scene dormant until clear() re-arms it. */
    void setType(int type, int mode) {
        this.type = type;
        this.mode = mode;
        if (mode == 1) {
            status = 3;
        }
    }

    /** (acting unit, action kind, skill/item id, first target, target count). */
    void setOrigin(int actorIndex, int kind, int arg, int target, int count) {
        this.actorIndex = actorIndex;
        this.kind = kind;
        this.arg = arg;
        targets[0] = target;
        this.count = count;
    }

    void addTarget(int target) {
        targets[count++] = target;
    }

    void addSubScene(Scene s) {
        if (memberCount == subScenes.length) {
            Scene[] grown = new Scene[memberCount * 2];
            System.arraycopy(subScenes, 0, grown, 0, memberCount);
            subScenes = grown;
        }
        subScenes[memberCount++] = s;
    }

    /** Last scene of the chain that starts here. */
    Scene last() {
        Scene s = this;
        while (s.next != null) {
            s = s.next;
        }
        return s;
    }

    /** Puts s at the end of the chain; it runs after every scene before it has finished. */
    void append(Scene s) {
        last().next = s;
    }

    /** True when every sub-scene is complete (finished, and its own sub-scenes too). */
    boolean isDone() {
        for (int i = 0; i < memberCount; i++) {
            Scene s = subScenes[i];
            if (s.status != 3 || !s.isDone()) {
                return false;
            }
        }
        return true;
    }

    /** Re-arms the scene: its init handler runs again on the next update. */
    void clear() {
        status = 0;
        state = 0;
        elapsed = 0;
    }

    /**
     * Starts a fresh effect snapshot: clears values, which a pooled scene still holds from its
     * last use. Every caller copies effectValues into values right after.
     */
    void clearValues() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /** One frame of the chain that starts here; see the class comment. */
    void update() {
        Scene s = firstPending();
        if (s != null) {
            s.step();
            if (s.firstPending() != null) {
                finished = false;
            }
        }
    }

    /** Gives this scene, its sub-scenes and the rest of its chain back to the pool. */
    void release() {
        for (int i = 0; i < memberCount; i++) {
            subScenes[i].release();
            subScenes[i] = null;
        }
        memberCount = 0;
        if (next != null) {
            next.release();
            next = null;
        }
        if (free == pool.length) {
            Scene[] grown = new Scene[pool.length * 2 + 8];
            System.arraycopy(pool, 0, grown, 0, free);
            pool = grown;
        }
        pool[free++] = this;
    }

    private Scene firstPending() {
        Scene s = this;
        while (s != null && s.status == 3 && s.isDone()) {
            s = s.next;
        }
        return s;
    }

    private void step() {
        if (status == 0) {
            status = 1;
            begin();
            return;
        }
        for (int i = 0; i < memberCount; i++) {
            Scene s = subScenes[i];
            if (s.status != 3 || !s.isDone()) {
                s.step();
            }
        }
        if (status != 3) {
            run();
            elapsed++;
        }
    }

    /** Init handler of each type (runs once per start or clear()). */
    private void begin() {
        switch (type) {
            case 0: // action of a unit: move next to the target, start the type-2 script
                GameCanvas.handleMoveEvent(this);
                break;
            case 1: // apply the pending damage, set animation arg
                GameCanvas.applyPendingDamage(this);
                break;
            case 2: // script: listener(3), join(7), one type 5 per target
                GameCanvas.handleSplitEvent(this);
                break;
            case 3: // actor's action animation
                GameCanvas.startActionAnimation(this);
                break;
            case 4: // target's hit reaction animation
                GameCanvas.startHitReaction(this);
                break;
            case 5: // one target: damage, snapshot, hit(4) and number(6) sub-scenes
                GameCanvas.handleComputeEffects(this);
                break;
            case 6: // damage/heal numbers
                GameCanvas.handleDrawEffects(this);
                break;
            case 7: // hit-effect animation arg on every target
                GameCanvas.startHitEffects(this);
                break;
            case 8: // settle a unit: back home, idle/weak/dead animation
                GameCanvas.handleDeath(this);
                break;
            case 9: // turn start of the current unit: regeneration/poison follow-ups
                GameCanvas.spawnFollowUp(this);
                break;
            case 10: // queue a type-1 scene with the same parameters
                GameCanvas.queueDamageScene(this);
                break;
            case 11: // event message: flagTable row position
                GameCanvas.beginEventMessage(this);
                break;
            case 12: // battle intro slide
                GameCanvas.startTurnBarSlide();
                break;
            case 13: // battle dialog chain (actionParams)
                GameCanvas.showDialog();
                break;
            default:
                break;
        }
    }

    /** Update handler of each type (runs every frame until status 3). */
    private void run() {
        switch (type) {
            case 2:
                GameCanvas.handleScript(this);
                break;
            case 3:
            case 4:
                GameCanvas.handleWaitUnits(this);
                break;
            case 5:
                GameCanvas.handleAttackEvent(this);
                break;
            case 1:
            case 6:
                GameCanvas.handleEnd(this);
                break;
            case 7:
                GameCanvas.handleWaitAllReady(this);
                break;
            case 8:
                GameCanvas.handleRetreat(this);
                break;
            case 11:
                // beginDialog runs the text until it is confirmed at its end (state 3).
                if (state != 3) {
                    GameCanvas.beginDialog(this);
                } else {
                    GameCanvas.handleWaitEvent(this);
                }
                break;
            case 12:
                GameCanvas.updateTurnBarSlide(this);
                break;
            case 13:
                GameCanvas.handleDialog(this);
                break;
            default: // 0, 9, 10: done when the sub-scenes are
                GameCanvas.handleWaitEvent(this);
                break;
        }
    }
}
