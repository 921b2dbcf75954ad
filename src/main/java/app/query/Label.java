/*
 * Defines a final class that is cloneable and serializable and exposes a String accessor named
 * getLabel.
 */
package app.query;

import java.io.Serializable;

/**
 * Field name reference
 */
public final class Label implements Cloneable, Serializable {

    public String getLabel() {
        throw null;
    }
}
