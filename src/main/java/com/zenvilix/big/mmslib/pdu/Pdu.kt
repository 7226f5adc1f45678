package com.zenvilix.big.mmslib.pdu

/** The MMS PDU classes of the served library (com.klinkerapps:android-smsmms) under the names the app imports. */
typealias PduParser = com.google.android.mms.pdu_alt.PduParser
typealias RetrieveConf = com.google.android.mms.pdu_alt.RetrieveConf
