/*
 * Stand-in for the Rendezvous classes' message field: a name and its data.
 */
package com.tibco.tibrv;

public class TibrvMsgField
{
  public String name;
  public Object data;

  public TibrvMsgField(String name, Object data)
  {
    this.name = name;
    this.data = data;
  }
}
