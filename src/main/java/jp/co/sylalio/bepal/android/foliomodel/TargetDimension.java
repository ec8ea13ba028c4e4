package jp.co.sylalio.bepal.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Defines a target viewport in which a Folio will be displayed
 */
public class TargetDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Pattern _dimensionParsePattern = null;

    /**
     * The longest edge of the target viewport
     */
    public final int wideDimension;

    /**
     * The shortest edge of the target viewport
     */
    public final int narrowDimension;

    /**
     * Constructor
     * @param wideDimension The longest edge of the target viewport
     * @param narrowDimension The shortest edge of the target viewport
     */
    public TargetDimension(int wideDimension, int narrowDimension) {
        // A viewport must satisfy wide >= narrow >= 0. Equal edges are allowed, and so is 0x0,
        // which fromString uses for empty input.
        if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }
        
        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }
    
    @Override
    public boolean equals(Object other) {
        boolean equals = other instanceof TargetDimension;
        
        if (equals) {
            TargetDimension td = (TargetDimension)other;
            equals = (td == this) || (this.wideDimension == td.wideDimension && this.narrowDimension == td.narrowDimension);
        }
        
        return equals;
    }

    @Override
    public int hashCode() {
        // This uses both fields, as equals does, so equal instances hash alike. For example,
        // 800x400 gives 800 * 37 + 400 = 30000.
        return (wideDimension * 37) + narrowDimension;
    }
    
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // The wide edge comes first, so the text (for example "800x400") can be parsed back by
        // fromString.
        return String.format("%dx%d", wideDimension, narrowDimension);
    }
    
    /**
     * Returns a new TargetDimension instance comprised of the supplied string.
     * @param dimensions The dimensions which make up the target viewport in the 
     * standard format "[wideDimension]x[narrowDimension]" (i.e, "800x400" for a 
     * viewport 800 pixels wide and 400 pixels in height). May be null or empty.
     * @return A new TargetDimension instance comprised of the supplied dimensions.
     * @throws IllegalArgumentException If dimensions is any value other than null, 
     * empty or a string representation of two integers separated by an "x"
     */
    public static TargetDimension fromString(String dimensions) {
        TargetDimension targetDimensions = null;
        
        // If the dimension pattern hasn't been created yet, create it now.
        if (_dimensionParsePattern == null) {
            // Only a lowercase "x" splits the string, so "800X400" stays one piece and fails the
            // length check below.
            _dimensionParsePattern = Pattern.compile("x");
        }
        
        // If the parameter is null or empty, create target dimension of (0,0).
        if (dimensions == null || dimensions.isEmpty()) {
            targetDimensions = new TargetDimension(0, 0);
        } else {
            // If the string contains anything other than two integers separated by an 
            // 'x', throw an exception.
            String number[] = _dimensionParsePattern.split(dimensions);

            if (number.length != 2) {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
            
            // Parse and validate the two dimensions.
            int width = Integer.parseInt(number[0]);
            // Non-numeric parts, including the empty first piece from "x400", throw
            // NumberFormatException, which is an IllegalArgumentException as documented.
            int height = Integer.parseInt(number[1]);
            
            // Order in the string does not matter: "400x800" yields the same 800x400 as "800x400".
            if (height > width) {
                int temp = width;
                width = height;
                height = temp;
            }
            
            // Negative numbers get past parsing and are rejected by the constructor.
            targetDimensions = new TargetDimension(width, height);
        }
        
        return targetDimensions;
    }
}
