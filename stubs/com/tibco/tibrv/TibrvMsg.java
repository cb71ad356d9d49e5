/*
 * Stand-in for the Rendezvous classes' message: typed fields in order, a send subject and a
 * reply subject. The string encoding is checked and kept; strings travel as Java strings.
 */
package com.tibco.tibrv;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * add stores any non-null object as it is, with no field type, id or conversion, and the subject
 * setters accept any string unchecked.
 */
public class TibrvMsg
{
  private static String c_encoding = "UTF-8";

  private ArrayList m_fields = new ArrayList();
  private String    m_sendSubject;
  private String    m_replySubject;

  public static void setStringEncoding(String encoding) throws UnsupportedEncodingException
  {
    if (!Charset.isSupported(encoding))
      throw new UnsupportedEncodingException(encoding);
    c_encoding = encoding;
  }

  public void add(String name, Object data) throws TibrvException
  {
    if (null == data)
      throw new TibrvException("field " + name + " has no data", null);
    m_fields.add(new TibrvMsgField(name, data));
  }

  public int getNumFields()
  {
    return m_fields.size();
  }

  public TibrvMsgField getFieldByIndex(int index) throws TibrvException
  {
    if (index < 0 || index >= m_fields.size())
      throw new TibrvException("no field " + index, null);
    return (TibrvMsgField)m_fields.get(index);
  }

  public String getSendSubject()
  {
    return m_sendSubject;
  }

  public void setSendSubject(String subject) throws TibrvException
  {
    m_sendSubject = subject;
  }

  public String getReplySubject()
  {
    return m_replySubject;
  }

  public void setReplySubject(String subject) throws TibrvException
  {
    m_replySubject = subject;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < m_fields.size(); i++)
    {
      TibrvMsgField f = (TibrvMsgField)m_fields.get(i);
      sb.append(i > 0 ? " " : "").append(f.name).append('=').append(f.data);
    }
    return sb.append('}').toString();
  }
}
