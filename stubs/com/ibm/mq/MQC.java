/*
 * Stand-in for the MQ base Java classes' constants (no queue manager can run here): only
 * the constants that the gateway's MQ link uses.
 */
package com.ibm.mq;

public interface MQC
{
  String HOST_NAME_PROPERTY = "hostname";
  String PORT_PROPERTY      = "port";
  String CHANNEL_PROPERTY   = "channel";

  int MQOO_INPUT_AS_Q_DEF     = 1;
  int MQOO_BROWSE             = 8;
  int MQOO_OUTPUT             = 16;
  int MQOO_INQUIRE            = 32;
  int MQOO_SAVE_ALL_CONTEXT   = 128;
  int MQOO_PASS_ALL_CONTEXT   = 512;
  int MQOO_FAIL_IF_QUIESCING  = 8192;

  int MQGMO_WAIT              = 1;
  int MQGMO_SYNCPOINT         = 2;
  int MQGMO_BROWSE_FIRST      = 16;
  int MQGMO_BROWSE_NEXT       = 32;
  int MQPMO_SYNCPOINT         = 2;
  int MQMO_MATCH_MSG_ID       = 1;

  int MQCC_FAILED             = 2;
  int MQRC_NO_MSG_AVAILABLE   = 2033;
  int MQRC_CONNECTION_BROKEN  = 2009;
  int MQRC_PROPERTY_NOT_AVAILABLE = 2471;

  int MQEI_UNLIMITED          = -1;
  int MQPRI_PRIORITY_AS_Q_DEF = -1;
  String MQFMT_NONE           = "        ";
  String MQFMT_STRING         = "MQSTR   ";
}
