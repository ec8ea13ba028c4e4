/*
 * Declares an empty type that has no members or behaviour.
 */
package jp.co.sylalio.bepal.android.utils;

public class ModificationKey
{

}
