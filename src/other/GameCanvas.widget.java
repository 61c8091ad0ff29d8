// Pointer replay of a touch-screen build of GameCanvas. Nothing calls it and the Widget
// class it drives is not part of this program, so this file stays out of the build.
    /** Widgets. */
    static Widget mainWidget = null, menuWidget = null, popupWidget = null;

    /** Feeds the next queued pointer position to the widget. */
    private static void replayPointer(Widget widget)
    {
        actionMode = -1;
        // While Widget.delay is positive each call only counts it down. After that, one queued
        // position is replayed per call.
        if (Widget.delay > 0)
        {
            Widget.delay--;
            return;
        }
        if (moveFlag > 0 && menuMode < moveFlag && null != widget)
        {
            Widget.pointerActive = true;
            Widget.pointerX = commandQueue[menuMode * 2];
            Widget.pointerY = commandQueue[menuMode * 2 + 1];
            menuMode++;
            widget.handlePointer();
            if (Widget.hit)
            {
                // actionMode stays -1 unless the widget reports a hit.
                actionMode = cursorPositions[widget.slot];
            }
        }
    }
