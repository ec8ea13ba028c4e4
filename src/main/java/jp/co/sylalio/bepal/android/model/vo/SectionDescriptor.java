/*
 * Holds a section's name and server version, and both start as null.
 */
package jp.co.sylalio.bepal.android.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
    public String name = null;
    public Integer serverVersion = null;
}
