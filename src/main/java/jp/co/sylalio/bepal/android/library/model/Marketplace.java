package jp.co.sylalio.bepal.android.library.model;

/**
 * Source store of the app; NONE when none of these applies.
 */
public enum Marketplace
{
    AMAZON, // amazon app store
    GOOGLE, // google play store
    SAMSUNG, // samsung app store
    NONE // not from any marketplace
}
