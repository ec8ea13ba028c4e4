/*
 * Wraps AnimatorSet construction in an instance method that returns a new, empty set on each call.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory
{
    public AnimatorSet createAnimatorSet()
    {
        return new AnimatorSet();
    }
}
