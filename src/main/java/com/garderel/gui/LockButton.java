/*
 * A ResizableButton with two 18-pixel icons, lock and unlock, in a normal or a white set;
 * setLocked picks the icon and records the state, and toggleLock flips it.
 */
package com.garderel.gui;

/**
 * A 'toggle' button to lock or unlock things.
 *
 */
public class LockButton extends ResizableButton {
    static final MultiResolutionIcon[] lockicons = {
            new MultiResolutionIcon("/com/garderel/gui/lock.png", 18),
            new MultiResolutionIcon("/com/garderel/gui/unlock.png", 18)
    };

    static final MultiResolutionIcon[] lockiconswhite = {
            new MultiResolutionIcon("/com/garderel/gui/lockwhite.png", 18),
            new MultiResolutionIcon("/com/garderel/gui/unlockwhite.png", 18)
    };
    /**
     * Indexes into the icon arrays: 0 is the lock image, 1 the unlock image.
     */
    static final int LOCKED = 0;
    static final int UNLOCKED = 1;

    @SuppressWarnings("FieldCanBeLocal")
    boolean _locked = true;

    public LockButton() {
        this(false, true);
    }

    public LockButton(boolean white, boolean locked) {
        super(0, 18, (white ? lockiconswhite : lockicons));
        setLocked(locked);
    }

    public boolean isLocked() {
        return _locked;
    }

    public void setLocked(boolean lock) {
        if (lock) {
            changeVersion(LOCKED);
        } else {
            changeVersion(UNLOCKED);
        }
        _locked = lock;
    }

    public void toggleLock() {
        setLocked(!_locked);
    }
}
