/*
 * Extends Content without adding any members.
 */
package jp.co.sylalio.bepal.android.model;

public interface PartGroup extends Content
{
}
