/*
 * Holds a module's name, number and kind, set once through a constructor that Jackson can call
 * with the JSON properties "name", "number" and "type".
 */
package kd.epm.eb.ebSpread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MDModual implements Serializable
{

  private static final long serialVersionUID = 1L;
  private String name;
  private String number;
  private MDModual.ModualType type;

  @JsonCreator
  public MDModual(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("type") MDModual.ModualType type)
  {
    this.name = name;
    this.number = number;
    this.type = type;
  }

  public String getName()
  {
    return this.name;
  }

  public String getNumber()
  {
    return this.number;
  }

  public MDModual.ModualType getType()
  {
    return this.type;
  }

  public String toString()
  {
    // Requires a non-null type, since name() is called on it.
    return "modualType:" + this.type.name() + " name:" + this.name + " number:" + this.number;
  }

  public static enum ModualType
  {
    /**
     * Each kind carries a fixed integer code (1 to 3) that differs from its ordinal (0 to 2). For
     * example, BGModual returns 2 from getType() but has ordinal 1.
     */
    CSLModual(1), BGModual(2), BGCSLModual(3);

    private int type;

    private ModualType(int type)
    {
      this.type = type;
    }

    public int getType() {
      return this.type;
    }
  }
}
