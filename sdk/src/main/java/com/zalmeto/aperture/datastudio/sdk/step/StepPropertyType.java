/*
 * Lists the kinds of value a step property can hold. Each constant ties a value class to its own
 * rules for parsing text into a value and for checking a value's type, while toString renders any
 * value and shows null as empty text.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumSet;
import java.util.Objects;

public enum StepPropertyType {

  BOOLEAN(Boolean.class) {
            @Override
            public Object parse(String s) {
                // Null is mapped to empty text so it parses to false rather than throwing, and any
                // text other than true in any letter case also gives false.
                return Boolean.parseBoolean(s == null ? "" : s.toLowerCase());
            }

    @Override
    public boolean isValueCompatible(Object value) {
      return value instanceof Boolean;
    }
  },
  STRING(String.class) {
    @Override
    public Object parse(String s) {
      return s == null ? "" : s;
    }

    @Override
    public boolean isValueCompatible(Object value) {
      return value instanceof String;
    }

  },
  INTEGER(BigInteger.class) {
    @Override
    public Object parse(String s) {
      // Parses to an Integer, not the BigInteger value class, and throws NumberFormatException on
      // null, empty or out-of-int-range text such as "3000000000".
      return Integer.parseInt(s);
    }

    @Override
    public boolean isValueCompatible(Object value) {
      // Any Number subtype passes, so both the Integer from parse and a BigInteger are accepted.
      return value instanceof Number;
    }
  },
  DECIMAL(BigDecimal.class) {
    @Override
    public Object parse(String s) {
      return new BigDecimal(s);
    }

    @Override
    public boolean isValueCompatible(Object value) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  },
  COLUMN_CHOOSER(String.class) {
    @Override
    public Object parse(String s) {
      return s == null ? "" : s;
    }

    @Override
    public boolean isValueCompatible(Object value) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  },
  INPUT_LABEL(String.class) {
    @Override
    public Object parse(String s) {
      return null;
    }

    @Override
    public boolean isValueCompatible(Object value) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  };

  /**
   * Only these three types return true from permitEdit.
   */
  private static final EnumSet<StepPropertyType> STEP_PROPERTY_TYPES_THAT_PERMIT_EDIT = EnumSet.of(STRING, INTEGER, DECIMAL);

  private final Class<?> valueType;

  StepPropertyType(Class<?> valueType) {
    this.valueType = Objects.requireNonNull(valueType);
  }

  public boolean permitEdit() {
    return STEP_PROPERTY_TYPES_THAT_PERMIT_EDIT.contains(this);
  }

  public String toString(Object value) {
    return null != value ? value.toString() : "";
  }

  public abstract Object parse(String s);

  public boolean isValueCompatible(Object value) {
    return value == null || value.getClass().isAssignableFrom(valueType);
  }
}
