/*
 * Builds outgoing response messages and decodes incoming ones in a big-endian binary layout. The
 * layout is a fixed header (three version bytes, type, two-byte length, two-byte sequence, result
 * code, termination flag), a length-prefixed return URL, a length-prefixed run of extended
 * headers, then module records. The receiving path is the two-argument constructor: it runs
 * parse() to fill the header fields and a tree of MsgBody records, each holding up to ten
 * TcmBodyInternal commands or one TcmBodyOCM block. getMessageHeader() and getMessageBodies() then
 * flatten that tree into plain MessageHeader and MessageBody objects. The sending path is the
 * one-argument constructor, then one initResponseMessage overload, then
 * appendMsgResult/appendMsgResultOCM calls that fill the shared msgResult buffer, and finally
 * build(), which writes everything into message.
 */
package com.skt.skaf.l001f00006.message;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.skt.skaf.l001f00006.util.Utils;

import java.security.SecureRandom;

public class TCMessage {
    private static final String TAG			            = "TCA";     
    private static final String SUBTAG      = "[TCMessage] ";
    
    /**
     * Fixed capacity of msgResult; the append methods write into it without growing it, so all
     * result records together must fit in 512 bytes.
     */
    private static final int MAX_MSGRESULT_LENGTH       = 512;
    /**
     * Size of the array build() allocates; header, URL, extended headers and results must fit in
     * 1024 bytes, and getBytes() later trims the copy to msgLen.
     */
    private static final int MAX_MESSAGE_LENGTH         = 1024;
    
    /**
     * Message type byte written at offset 3; the init overloads use MESSAGE_TYPE_RESPONSE unless a
     * type is passed in.
     */
    public static final byte MESSAGE_TYPE_CHANNEL_DESCRIPTION = (byte)1;   
    public static final byte MESSAGE_TYPE_INITIATE      = (byte)2;
    public static final byte MESSAGE_TYPE_REQUEST       = (byte)3;
    public static final byte MESSAGE_TYPE_RESPONSE      = (byte)4;
    public static final byte MESSAGE_TYPE_RESERVED1     = (byte)5;
    
    public static final byte TERMINATION_FLAG           = (byte)1;
    
    /**
     * Module id byte that opens each module record; MsgBody decodes a body only for these two ids.
     */
    public static final byte MODULE_ID_INTERNAL_COMMAND = (byte)1;
    public static final byte MODULE_ID_OCM              = (byte)2;
    
    // for Internal Command
    public static final byte COMMAND_DISPLAY            = (byte)-128; // 80h
    public static final byte COMMAND_CONTROL_DISPLAY_SYS= (byte)-127; // 81h
    public static final byte COMMAND_DISPLAY_SYS        = (byte)-126; // 82h
    public static final byte COMMAND_DISPLAY_YN         = (byte)-125; // 83h
    public static final byte COMMAND_DISPLAY_INPUT      = (byte)-124; // 84h
    public static final byte COMMAND_UPDATE_PLATFORM    = (byte)32;    //  20h 
    public static final byte COMMAND_GET_LIST           = (byte)-80;  //  B0h
    
    public static final byte FLAG_DISPLAY_START         = (byte)1;
    public static final byte FLAG_DISPLAY_TERMINATE     = (byte)0;
    public static final byte FLAG_DISPLAY_YN_YES        = (byte)1;
    public static final byte FLAG_DISPLAY_YN_NO         = (byte)0;
    public static final byte BYTE_DEFAULT               = (byte)0;
    public static final byte BYTE_NOTHING               = (byte)-1;
    
    // for OCM Command
    public static final byte COMMAND_OCM                = (byte)0; // 00h
    
    private static final byte INPUT_SECURITY_RAW        = (byte)0;
    private static final byte INPUT_SECURITY_STAR       = (byte)1;
    
    /**
     * Bound used twice in parse: at most ten module records per message and at most ten internal
     * commands per module record are read.
     */
    private static final int MAX_BODY_COUNT = 10;
    
    private byte version[];                     // 3 Bytes
    private byte msg;                           // 1 Bytes
    /**
     * On the parse path this is read from the header; on the build path initResponseMessage sets
     * it to header plus URL plus extended headers, and build() adds the result bytes.
     */
    private int msgLen;							// 2 Bytes
    private int sequence;                       // 2 Bytes
    private byte msgResultCode;                 // 1 Bytes
    private byte terminationFlag;               // 1 Bytes
    private int retUrlLen;                      // 2 Bytes
    private String retUrl;                      // if retUrlLen > 0
    private int extendedHeaderLen;              // 2 Bytes
    /**
     * Set only by initResponseMessage; build() writes exactly this many entries of extendedHeader.
     */
    private int extHeaderCount;
    /**
     * Up to three entries; parse fills them in order and leaves unused slots null.
     */
    private ExtendedHeader extendedHeader[];
    
    /**
     * Incremented by each MsgBody constructor for every internal command and OCM block it reads,
     * so it sizes the flat array built by getMessageBodies.
     */
    private int bodyCount;                      // msgBody count * tcmBodyInternal or MsgBodyOCM count
    /**
     * Number of module records parse() created; zero when the message ends right after the
     * extended headers.
     */
    private int msgBodyCount;
    private MsgBody[] msgBody;
    
    /**
     * Ten-byte challenge; when made by makeChallenge each byte holds one decimal digit 0-9.
     */
    private byte[] challenge;
    private String job_description;  
    private String issuer_code;
    
    private Context context;
    /**
     * Raw wire bytes: the buffer given to the parsing constructor, or the 1024-byte array filled
     * by build().
     */
    private byte[] message;
    
    /**
     * Build-path constructor: allocates the result buffer and puts the result cursor in its
     * nothing-appended state (-1); message stays null until build().
     */
    public TCMessage(Context ctx) {
        context = ctx;
        version = new byte[3];
        bodyCount = 0;
        msgBodyCount = 0;

        challenge = new byte[10];
        
        msgResult           = new byte[MAX_MSGRESULT_LENGTH];
        currMsgResultModuleNum = -1;
        msgResultIndex      = -1;
        // The first record's length field sits right after its one-byte module id at offset 0.
        msgCurrModuleLengthIndex      = 1;
        msgCurrModuleLength = 0;
    }
    
    /**
     * Parse-path constructor: keeps a reference to buffer and decodes it at once; msgResult is not
     * allocated here, so the append methods need an instance made with the other constructor.
     */
    public TCMessage(Context ctx, byte[] buffer) {
        context = ctx;
        version     = new byte[3];
        challenge   = new byte[10];
        bodyCount   = 0;
        msgBodyCount= 0;
        message = buffer;

        parse();
    }
    
    /**
     * Rewinds the result cursor so the next append opens a fresh module record at offset 0; old
     * bytes in msgResult are overwritten, not cleared, and msgLen is left as it is.
     */
    public void reset() {
        currMsgResultModuleNum = -1;
        msgResultIndex      = -1;
        msgCurrModuleLengthIndex      = 1;
        msgCurrModuleLength = 0;
    }
    
    public byte[] getChallenge() { return challenge;}
    public void setChallenge(byte[] challenge) { this.challenge = challenge; }
    
    public String getJob_description() { return job_description; }
    public void setJob_description(String job_description) { this.job_description = job_description; }
    
    public String getIssuer_code() { return issuer_code; }
    public void setIssuer_code(String issuer_code) { this.issuer_code = issuer_code; }

    /**
     * Returns the first msgLen bytes of message, so it needs build() or the parsing constructor
     * first. Example: a response with no URL or extended headers and 7 result bytes has msgLen 14
     * + 7 = 21.
     */
    public byte[] getBytes() {
        byte[] _buf = new byte[msgLen];
        System.arraycopy(message, 0, _buf, 0, msgLen);
        
        return _buf;
    }
    
    public int getMsgLen() { return msgLen; }
    
    /**
     * Describes one module record by its first internal command's first scheduled item and job
     * title; these are filled only for a COMMAND_CONTROL_DISPLAY_SYS command carrying
     * FLAG_DISPLAY_START.
     */
    public String toStringMsgBody(int index) {
        String str;
        
        // Slots past the records parse() read stay null and give NOTHING; index must still be
        // below 10.
        if(msgBody[index] == null) {
            str = "NOTHING";
        } else {
            StringBuffer sb = new StringBuffer(msgBody[index].tcmBodyInternal[0].strScheduledItem[0]);
            sb.append(" Job Title : ").append(msgBody[index].tcmBodyInternal[0].jobTitle);
            str = sb.toString();
        }
        return str;
    }
    
    public int getBodyCount() { return bodyCount; }
    
    /**
     * Flattens the parsed tree in wire order: each record's internal commands, then its OCM block
     * if any. bodyCount counted exactly these items, so every slot is filled; e.g. a record with
     * three internal commands and then an OCM record give bodyCount 4, bodies 0-2 and 3. Array
     * fields such as strScheduledItem and appIdx are shared with the parsed objects, not copied.
     */
    public MessageBody[] getMessageBodies() {
        MessageBody[] body = new MessageBody[bodyCount];
        int _index = 0;
        
        // Returns null rather than an empty array when the message had no module records.
        if(msgBodyCount == 0)
            return null;
        
        for(int i=0; i<msgBodyCount; i++) {
            int _icnt = msgBody[i].tcmBodyInternalCount;
            for(int j=0; j<_icnt; j++) {
                body[_index] = new MessageBody();

                body[_index].appIdx             = msgBody[i].tcmBodyInternal[j].appIdx;
                body[_index].appVer             = msgBody[i].tcmBodyInternal[j].appVer;
                body[_index].cmdType            = msgBody[i].tcmBodyInternal[j].cmdType;
                body[_index].currItemPosition   = msgBody[i].tcmBodyInternal[j].currItemPosition;
                body[_index].currItemStatus     = msgBody[i].tcmBodyInternal[j].currItemStatus;
                body[_index].displayString      = msgBody[i].tcmBodyInternal[j].displayString;
                body[_index].encoding           = msgBody[i].tcmBodyInternal[j].encoding;
                body[_index].flag               = msgBody[i].tcmBodyInternal[j].flag;
                body[_index].inputSecurity      = msgBody[i].tcmBodyInternal[j].inputSecurity;
                body[_index].jobTitle           = msgBody[i].tcmBodyInternal[j].jobTitle;
                body[_index].maxInputLen        = msgBody[i].tcmBodyInternal[j].maxInputLen;
                body[_index].minInputLen        = msgBody[i].tcmBodyInternal[j].minInputLen;
                body[_index].moduleNum          = msgBody[i].tcmBodyInternal[j].moduleNum;
                body[_index].numScheduledItems  = msgBody[i].tcmBodyInternal[j].numScheduledItems;
                body[_index].strScheduledItem   = msgBody[i].tcmBodyInternal[j].strScheduledItem;
                
                _index++;
            }
            
            // An OCM record holds a single block; cmdType is set to COMMAND_OCM here because
            // TcmBodyOCM stores no command type.
            if(msgBody[i].tcmBodyOCMCount > 0) {
                body[_index] = new MessageBody();
                body[_index].cmdType = COMMAND_OCM;
                body[_index].command = msgBody[i].tcmBodyOCM.command;
                body[_index].moduleNum = msgBody[i].tcmBodyOCM.moduleNum;
                
                _index++;
            }
        }
        
        return body;
    }
    
    /**
     * Only these header fields are exposed; version, lengths and extended headers stay inside this
     * class.
     */
    public MessageHeader getMessageHeader() {
        MessageHeader msgHeader = new MessageHeader();
        
        msgHeader.msg               = msg;
        msgHeader.msgResultCode     = msgResultCode;
        msgHeader.retUrl            = retUrl;
        msgHeader.sequence          = sequence;
        msgHeader.terminationFlag   = terminationFlag;
        
        return msgHeader;
    }
    
    /**
     * Response header with no extended headers: msgLen is the 12-byte fixed header plus the 2-byte
     * extended-header length (14) plus the URL bytes. Example: a 20-byte URL gives 34 before
     * build() adds result bytes.
     */
    public void initResponseMessage(int seq, String rUrl) {
        msg                 = MESSAGE_TYPE_RESPONSE;
        sequence            = seq;
        msgResultCode       = 0;
        terminationFlag     = 0;
        
        retUrl              = rUrl;
        if(retUrl == null) 
            retUrlLen = 0;
        else
            retUrlLen           = retUrl.getBytes().length;
        
        extendedHeaderLen   = 0;
        extHeaderCount      = 0;
        
        msgLen              = 14 + retUrlLen + extendedHeaderLen;   
    }
    
    /**
     * Same as the four-argument overload below, but the caller picks the message type instead of
     * MESSAGE_TYPE_RESPONSE.
     */
    public void initResponseMessage(byte msgtype, int seq, String rUrl, String jobdesc, String issuercode) {
        msg                 = msgtype;
        sequence            = seq;
        msgResultCode       = 0;
        terminationFlag     = 0;

        retUrl              = rUrl;
        if(retUrl == null) 
            retUrlLen = 0;
        else
            retUrlLen           = retUrl.getBytes().length;
        
        extendedHeaderLen   = 0;
        extHeaderCount      = 0;
        job_description       = jobdesc;
        issuer_code         = issuercode;
        
        // A new challenge is made on every call; getChallenge() returns the one that goes into the
        // header.
        challenge = makeChallenge();
        
        // Always three extended headers in this order: job description, challenge, issuer code.
        // Each costs 3 bytes (type plus two-byte length) plus its data, and a null value becomes a
        // 3-byte empty entry. Example: 3-byte job description, 10-byte challenge and 4-byte issuer
        // code give 6 + 13 + 7 = 26, so msgLen is 40 with no URL.
        extendedHeader      = new ExtendedHeader[3];
        extendedHeader[0]   = new ExtendedHeader(EXT_HEADER_JOB_DESCRIPTION, job_description);
        extendedHeaderLen   += (3 + extendedHeader[0].len);
        
        extendedHeader[1]   = new ExtendedHeader(EXT_HEADER_CHALLENGE, challenge);
        extendedHeaderLen   += (3 + extendedHeader[1].len);
        
        extendedHeader[2]   = new ExtendedHeader(EXT_HEADER_ISSUER_CODE, issuer_code);
        extendedHeaderLen   += (3 + extendedHeader[2].len);
        extHeaderCount      = 3;
        msgLen              = 14 + retUrlLen + extendedHeaderLen;
    }
    
    /**
     * Response with the three extended headers and a newly made challenge; the same as the msgtype
     * overload called with MESSAGE_TYPE_RESPONSE.
     */
    public void initResponseMessage(int seq, String rUrl, String jobdesc, String issuercode) {
        msg                 = MESSAGE_TYPE_RESPONSE;
        sequence            = seq;
        msgResultCode       = 0;
        terminationFlag     = 0;
        
        retUrl              = rUrl;
        if(retUrl == null) 
            retUrlLen = 0;
        else
            retUrlLen           = retUrl.getBytes().length;
        
        extendedHeaderLen   = 0;
        extHeaderCount      = 0;
        job_description     = jobdesc;
        issuer_code         = issuercode;
        
        challenge = makeChallenge();
        
        extendedHeader      = new ExtendedHeader[3];
        extendedHeader[0]   = new ExtendedHeader(EXT_HEADER_JOB_DESCRIPTION, job_description);
        extendedHeaderLen   += (3 + extendedHeader[0].len);
        
        extendedHeader[1]   = new ExtendedHeader(EXT_HEADER_CHALLENGE, challenge);
        extendedHeaderLen   += (3 + extendedHeader[1].len);
        
        extendedHeader[2]   = new ExtendedHeader(EXT_HEADER_ISSUER_CODE, issuer_code);
        extendedHeaderLen   += (3 + extendedHeader[2].len);
        extHeaderCount      = 3;
        msgLen              = 14 + retUrlLen + extendedHeaderLen;
    }
    
    /**
     * Takes the challenge from the caller instead of calling makeChallenge; chal is stored by
     * reference, its own length goes into the header, and null gives an empty challenge entry.
     */
    public void initResponseMessage(int seq, String rUrl, String jobdesc, String issuercode, byte[] chal) {
        msg                 = MESSAGE_TYPE_RESPONSE;
        sequence            = seq;
        msgResultCode       = 0;
        terminationFlag     = 0;
        
        retUrl              = rUrl;
        if(retUrl == null) 
            retUrlLen = 0;
        else
            retUrlLen           = retUrl.getBytes().length;
        
        extendedHeaderLen   = 0;
        extHeaderCount      = 0;
        job_description     = jobdesc;
        issuer_code         = issuercode;

        challenge = chal;
        
        extendedHeader      = new ExtendedHeader[3];
        extendedHeader[0]   = new ExtendedHeader(EXT_HEADER_JOB_DESCRIPTION, job_description);
        extendedHeaderLen   += (3 + extendedHeader[0].len);
        
        extendedHeader[1]   = new ExtendedHeader(EXT_HEADER_CHALLENGE, challenge);
        extendedHeaderLen   += (3 + extendedHeader[1].len);
        
        extendedHeader[2]   = new ExtendedHeader(EXT_HEADER_ISSUER_CODE, issuer_code);
        extendedHeaderLen   += (3 + extendedHeader[2].len);
        extHeaderCount      = 3;
        msgLen              = 14 + retUrlLen + extendedHeaderLen;
    }   
    
    /**
     * Field type codes written as the first byte of each extended header entry.
     */
    private static final byte EXT_HEADER_JOB_DESCRIPTION    = 1;
    private static final byte EXT_HEADER_CHALLENGE          = 2;
    private static final byte EXT_HEADER_CHALLENGE_RESPONSE = 3;
    private static final byte EXT_HEADER_ISSUER_CODE        = 4;
    
    /**
     * One type-length-value entry; len counts only the data, and getTotalLen() adds back the
     * 3-byte type and length prefix.
     */
    class ExtendedHeader {
        private byte fieldType;
        private int len;
        private byte[] data;
        
        /**
         * A null value gives len 0 and null data; build() then writes only the 3-byte prefix and
         * skips the copy.
         */
        public ExtendedHeader(byte fieldType, byte[] value) {
            this.fieldType  = fieldType;
            if(value == null)
                this.len = 0;
            else {
                this.data   = value;
                this.len    = this.data.length;
            }
        }
        
        public ExtendedHeader(byte fieldType, String value) {
            this.fieldType  = fieldType;
            if(value == null)
                this.len = 0;
            else {
                this.data   = value.getBytes();
                this.len    = this.data.length;
            }
        }
        
        /**
         * Decodes one entry starting at index: type byte, big-endian two-byte length, then len
         * data bytes copied out of the buffer; a len larger than the remaining buffer throws
         * ArrayIndexOutOfBoundsException.
         */
        public ExtendedHeader(byte[] buffer, int index) {
            fieldType   = buffer[index]; index++;
            len         = Utils.BytesToIntByBigEndian(buffer, index, 2); index += 2;
            
            data        = new byte[len];
            for(int i=0; i<len; i++) {
                data[i] = buffer[index+i];
            }
        }
        
        public int getTotalLen() {
            return len + 3;
        }
    }
    
    /**
     * Appends data as is, with no module id or length prefix, so data must already be a complete
     * record; the open-record state used by appendMsgResult is left unchanged.
     */
    public void appendMsgResultOCM(byte[] data) {
        if(msgResultIndex == -1)
            msgResultIndex = 0;
        
        System.arraycopy(data, 0, msgResult, msgResultIndex, data.length);
        msgResultIndex += data.length;
    }
    
    /**
     * msgResultIndex is the count of bytes used (-1 before any append), currMsgResultModuleNum the
     * module whose record is open, and msgCurrModuleLengthIndex/msgCurrModuleLength the position
     * and running value of that record's two-byte length field.
     */
    private byte[] msgResult;
    private int currMsgResultModuleNum;
    private int msgResultIndex;
    private int msgCurrModuleLengthIndex;
    private int msgCurrModuleLength;
    /**
     * Adds one command result to the record of moduleNum, opening a new record whenever moduleNum
     * differs from the last call, so one module's results must be appended one after another.
     * Example: a first call with COMMAND_DISPLAY_YN writes module id, length 4, command type,
     * length 1 and ynflag, so msgResultIndex ends at 7.
     */
    public void appendMsgResult(int moduleNum, byte moduleId, byte cType, byte ynflag, String inputText) {
        if(msgResultIndex == -1)
            msgResultIndex = 0;
        
        if(currMsgResultModuleNum != moduleNum) {
            // a new module number starts a module record with its id
            msgResult[msgResultIndex] = moduleId;
            msgCurrModuleLengthIndex = msgResultIndex+1;
            // Skips the two length bytes; they are filled at the end of this method once the
            // record length is known.
            msgResultIndex += 3;
            currMsgResultModuleNum = moduleNum;
            msgCurrModuleLength = 0;
        }
        
        // Command types not listed add nothing but still rewrite the length field, leaving an
        // empty record if one was just opened.
        switch(cType) {
        case TCMessage.COMMAND_UPDATE_PLATFORM:
        case TCMessage.COMMAND_DISPLAY:
        case TCMessage.COMMAND_CONTROL_DISPLAY_SYS:
        case TCMessage.COMMAND_DISPLAY_SYS:
            msgResult[msgResultIndex] = cType; // command type
            msgResultIndex += 1;
            
            // These command types carry no result data, so the written data length is 0.
            byte[] _buf = Utils.IntToBytesByBigEndian(2, 0);
            System.arraycopy(_buf, 0, msgResult, msgResultIndex, 2); // command data length
            msgResultIndex += 2;
            
            msgCurrModuleLength = msgCurrModuleLength+3; // for command (1 byte) and command data length (2 byte)
            break;
        case TCMessage.COMMAND_DISPLAY_YN:
            msgResult[msgResultIndex] = cType; // command type
            msgResultIndex += 1;
            byte[] _bufyn = Utils.IntToBytesByBigEndian(2, 1);
            System.arraycopy(_bufyn, 0, msgResult, msgResultIndex, 2); // command data length
            msgResultIndex += 2;
            msgResult[msgResultIndex] = ynflag;
            msgResultIndex += 1;
            
            msgCurrModuleLength = msgCurrModuleLength+4; // for command (1 byte) and command data length (2 byte) and YES/NO (1 byte)
            break;
        case TCMessage.COMMAND_DISPLAY_INPUT:
            msgResult[msgResultIndex] = cType; // command type
            msgResultIndex += 1;
            
            // inputText must not be null; msgResultIndex moves on by its default-charset byte
            // count, so the bytes Utils.StringToBytes writes must match that count.
            int _len = inputText.getBytes().length;
            byte[] _bufinput = Utils.IntToBytesByBigEndian(2, _len);
            System.arraycopy(_bufinput, 0, msgResult, msgResultIndex, 2); // command data length
            msgResultIndex += 2;
            Utils.StringToBytes(msgResult, msgResultIndex, inputText);
            msgResultIndex += _len;
            
            msgCurrModuleLength = msgCurrModuleLength+3+_len; // for command (1 byte) and command data length (2 byte)
            
            break;
        }
        
        // Rewriting the record length on every call keeps it right whether or not more results
        // follow for this module.
        byte[] _buf = Utils.IntToBytesByBigEndian(2, msgCurrModuleLength);
        System.arraycopy(_buf, 0, msgResult, msgCurrModuleLengthIndex, 2); // module data length
    }

    /**
     * Writes the header, URL, extended headers and results into a new 1024-byte message in wire
     * order. Each call adds msgResultIndex to msgLen again, so call it once per
     * initResponseMessage.
     */
    public void build() {
        int _index = 0;
        message = new byte[MAX_MESSAGE_LENGTH];
        
        // version
        message[_index]     = 0x31;
        _index += 1;
        message[_index]     = 0x00;
        _index += 1;
        message[_index]     = 0x00;
        _index += 1;
        
        message[_index]     = msg;
        _index += 1;
        
        // With no appends the cursor is still -1; setting it to 0 keeps msgLen and the final copy
        // from going down by one.
        if(msgResultIndex < 0) {
            msgResultIndex = 0;
        }
        
        // Example: msgLen 14 with no URL or extended headers plus the 7-byte YES/NO record gives
        // 21.
        msgLen += msgResultIndex;
        // message length
        Utils.IntToBytesByBigEndian(message, _index, 2, msgLen);
        _index += 2;
        
        // sequence
        Utils.IntToBytesByBigEndian(message, _index, 2, sequence);
        _index += 2;

        // message result code
        message[_index]     = msgResultCode;
        _index += 1;

        // termination flag
        message[_index] = terminationFlag;
        _index += 1;
        
        // ret_url_len
        Utils.IntToBytesByBigEndian(message, _index, 2, retUrlLen);
        _index += 2;
        // The URL bytes are written only when present; retUrlLen 0 leaves just two zero length
        // bytes.
        if(retUrlLen > 0) {
            Utils.StringToBytes(message, _index, retUrl);
            _index += retUrlLen;
        }
        
        // Extended Header Length
        Utils.IntToBytesByBigEndian(message, _index, 2, extendedHeaderLen);
        _index += 2;
        
        // Extended Header ( Total = Field Type( 1 byte) + Length (2 byte) + data (x bytes) )
        for(int i=0; i<extHeaderCount; i++) {
            message[_index] = extendedHeader[i].fieldType;                  
            _index += 1;
            
            Utils.IntToBytesByBigEndian(message, _index, 2, extendedHeader[i].len);
            _index += 2;
            
            if(extendedHeader[i].len > 0) {
                System.arraycopy(extendedHeader[i].data, 0, message, _index, extendedHeader[i].len);
                _index += extendedHeader[i].len;
            }
        }
        
        if(msgResultIndex > -1) {
            System.arraycopy(msgResult, 0, message, _index, msgResultIndex);
        }
    }
    
    /**
     * Decodes message in the order build() writes it: version at offsets 0-2, type 3, length 4-5,
     * sequence 6-7, result code 8, termination flag 9, URL length 10-11, URL from 12.
     */
    private void parse() {
        int _index = 0;
        
        // version
        version[0] = message[_index]; _index++;
        version[1] = message[_index]; _index++;
        version[2] = message[_index]; _index++;
        
        // message parsing
        msg         = message[_index]; _index++;
        
        msgLen      = Utils.BytesToIntByBigEndian(message, _index, 2); _index += 2;
        
        sequence    = Utils.BytesToIntByBigEndian(message, _index, 2); _index += 2;
        
        msgResultCode = message[_index]; _index++;
        terminationFlag = message[_index]; _index++;
        retUrlLen   = Utils.BytesToIntByBigEndian(message, _index, 2); _index += 2;

        // The URL is decoded as KSC5601 text; 12 + retUrlLen is the offset just past it, where the
        // extended-header length field starts.
        retUrl      = Utils.MakeKSC5601String(message, _index, retUrlLen);
        _index      = 12 + retUrlLen;
        
        extendedHeaderLen = Utils.BytesToIntByBigEndian(message, _index, 2); _index += 2;
        
        // _r is the count of extended-header bytes still unread, so one, two or three entries are
        // read depending on their sizes, and never more than three.
        int _r = extendedHeaderLen;
        if(extendedHeaderLen > 0) {
            extendedHeader = new ExtendedHeader[3];
            extendedHeader[0] = new ExtendedHeader(message, _index);
            _index += extendedHeader[0].getTotalLen();
            _r -= extendedHeader[0].getTotalLen();
            if( _r > 0) {
                extendedHeader[1] = new ExtendedHeader(message, _index);
                _index += extendedHeader[1].getTotalLen();
                _r -= extendedHeader[1].getTotalLen();
                if(_r > 0) {
                    extendedHeader[2] = new ExtendedHeader(message, _index);
                    _index += extendedHeader[2].getTotalLen();
                    _r -= extendedHeader[2].getTotalLen();
                }
            }
        }
        
        // A message that ends right after the extended headers has no module records; msgBody
        // stays null and msgBodyCount 0.
        if(msgLen == _index) {
            return;
        }
        
        // Reads up to ten module records back to back, passing each record's position as
        // moduleNum, and stops as soon as a record ends exactly at msgLen.
        msgBody = new MsgBody[MAX_BODY_COUNT];
        for(int i=0; i<MAX_BODY_COUNT; i++) {
            msgBody[i] = new MsgBody(message, _index, msgLen, i);
            _index = msgBody[i].getCurrIndex();
            msgBodyCount++;
            if(msgLen == _index) return;
        }
    }
    
    // 10 decimal digits : 5 random digits followed by the last 5 digits of the SIM serial number (or 5 more random digits)
    private byte[] makeChallenge() {
        byte[] _challenge = new byte[10];
        // Uses the context from the constructor; getSimSerialNumber may return null, which the
        // check below handles.
        TelephonyManager _telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String _simSerialNumber = _telManager.getSimSerialNumber();
        
        // The random value is split into five decimal digits, most significant first. Example:
        // 4207 gives 0, 4, 2, 0, 7.
        int _rand = new SecureRandom().nextInt(99999);
        int tmp = _rand / 10000;
        _challenge[0] = (byte) tmp;
        _rand -= tmp * 10000;
        tmp = _rand / 1000;
        _challenge[1] = (byte) tmp;
        _rand -= tmp * 1000;
        tmp = _rand / 100;
        _challenge[2] = (byte) tmp;
        _rand -= tmp * 100;
        tmp = _rand / 10;
        _challenge[3] = (byte) tmp;
        _challenge[4] = (byte) (_rand - tmp * 10);
        
        // Only the last five characters of the serial are used and a shorter serial is taken as
        // is, so a serial ending in 12345 gives 1, 2, 3, 4, 5 and a serial 789 gives 0, 0, 7, 8,
        // 9.
        if(_simSerialNumber != null && _simSerialNumber.length() > 0) {
            int len = _simSerialNumber.length();
            if(len > 5) {
                _simSerialNumber = _simSerialNumber.substring(len - 5, len);
            }
            // Integer.parseInt throws NumberFormatException if these characters are not all
            // decimal digits.
            int _serial = Integer.parseInt(_simSerialNumber);
            tmp = _serial / 10000;
            _challenge[5] = (byte) tmp;
            _serial -= tmp * 10000;
            tmp = _serial / 1000;
            _challenge[6] = (byte) tmp;
            _serial -= tmp * 1000;
            tmp = _serial / 100;
            _challenge[7] = (byte) tmp;
            _serial -= tmp * 100;
            tmp = _serial / 10;
            _challenge[8] = (byte) tmp;
            _challenge[9] = (byte) (_serial - tmp * 10);
        } else {
            // Without a serial, a second random number supplies the last five digits, split the
            // same way.
            int _rand2 = new SecureRandom().nextInt(99999);
            tmp = _rand2 / 10000;
            _challenge[5] = (byte) tmp;
            _rand2 -= tmp * 10000;
            tmp = _rand2 / 1000;
            _challenge[6] = (byte) tmp;
            _rand2 -= tmp * 1000;
            tmp = _rand2 / 100;
            _challenge[7] = (byte) tmp;
            _rand2 -= tmp * 100;
            tmp = _rand2 / 10;
            _challenge[8] = (byte) tmp;
            _challenge[9] = (byte) (_rand2 - tmp * 10);
        }
        
        return _challenge;
    }
    
    /**
     * One module record: a module id byte, then either a two-byte length and a run of internal
     * commands, or an OCM block that carries its own length. index is the running read position,
     * which parse() takes back through getCurrIndex().
     */
    class MsgBody {
        private byte moduleId; // 1 byte
        private int length; // 2 bytes
        private int limit;
        
        private TcmBodyInternal tcmBodyInternal[];
        private int tcmBodyInternalCount = 0;
        
        private TcmBodyOCM tcmBodyOCM;
        private int tcmBodyOCMCount = 0;
        
        private int index;
        
        /**
         * total is the message length from the header; moduleNum is the record's position in the
         * message and is copied into each command.
         */
        public MsgBody(byte[] buffer, int idx, int total, int moduleNum) {            
            index       = idx;
            // Module ids other than the two handled below use up only this byte, so parse() goes
            // on at the next byte.
            moduleId    = buffer[index]; index++;
            if(moduleId == MODULE_ID_INTERNAL_COMMAND) {
                length = Utils.BytesToIntByBigEndian(buffer, index, 2); index += 2;
                // limit is the offset just past this record's data; the loop stops when a command
                // ends exactly there.
                limit = index+length;
                tcmBodyInternal = new TcmBodyInternal[MAX_BODY_COUNT];
                
                for(int i=0; i<MAX_BODY_COUNT; i++) {
                    tcmBodyInternal[i] = new TcmBodyInternal(buffer, index, moduleNum);
                    bodyCount++;
                    tcmBodyInternalCount++;
                    index = tcmBodyInternal[i].getCurrIndex();
                    if(limit == index) return;
                    // The loop also stops when a command ends one byte before total.
                    if((total-1)==index) return;
                }
            } else if(moduleId == MODULE_ID_OCM) {
                // An OCM record has no length between id and block; TcmBodyOCM reads its own
                // two-byte length.
                tcmBodyOCM = new TcmBodyOCM(buffer, index, moduleNum);
                bodyCount++;
                tcmBodyOCMCount++;
                index = tcmBodyOCM.getCurrIndex();
            }
        }
        
        public int getCurrIndex() { return index; }
    }
    
    /**
     * One internal command: type byte, two-byte length, then data laid out by type; only that
     * type's fields are filled, and the rest keep their defaults (null or 0).
     */
    class TcmBodyInternal {
        public int moduleNum;
        public byte cmdType;        // 1 byte
        
        public int cmdLength;       // 2 bytes
        
        public byte[] appVer;
        public byte[] appIdx;
        public byte flag;
        
        public byte encoding;
        public String displayString;
        
        public byte currItemPosition;
        public byte currItemStatus;
        
        public byte numScheduledItems;
        public int[] lenScheduledItem;
        public String[] strScheduledItem;
        public String jobTitle;
        
        public byte inputSecurity;
        public int minInputLen;
        public int maxInputLen;
        
        private int index;
        
        public TcmBodyInternal(byte[] buffer, int idx, int moduleNum) {
            appVer  = new byte[3];

            index   = idx;
            this.moduleNum = moduleNum;
            cmdType = buffer[index]; index++;
            processInternalCommand(cmdType, buffer, index);
        }
        
        public int getCurrIndex() { return index; }
        
        /**
         * index ends just past the bytes the branch reads; for COMMAND_DISPLAY_SYS that is always
         * 2 data bytes, and for COMMAND_CONTROL_DISPLAY_SYS with a flag other than start only 1,
         * whatever cmdLength says.
         */
        private void processInternalCommand(byte cmd, byte[] message, int idx) {
            index = idx;            
            
            cmdLength = Utils.BytesToIntByBigEndian(message, index, 2); index += 2;
            
            switch(cmd) {
            case COMMAND_UPDATE_PLATFORM:
                // flag, appVer, appIdx
                
                flag = message[index]; index++;
                
                System.arraycopy(message, index, appVer, 0, 3); index += 3;
                // The first 4 data bytes are flag and appVer, and anything after them is appIdx.
                // Example: cmdLength 7 gives a 3-byte appIdx; cmdLength 4 leaves appIdx null.
                if(cmdLength > 4) {
                    appIdx = new byte[cmdLength-4];
                    System.arraycopy(message, index, appIdx, 0, cmdLength-4); index += cmdLength-4;
                }
                break;
            case COMMAND_DISPLAY:
                encoding = message[index]; index++;
                // The string fills the data after the encoding byte and is decoded as EUC-KR
                // whatever that byte holds.
                displayString = Utils.MakeEUC_KRString(message, index, cmdLength-1);
                index += cmdLength-1;
                break;
            case COMMAND_CONTROL_DISPLAY_SYS:
                flag = message[index];
                index++;

                if(flag == FLAG_DISPLAY_START) { // flag = start
                    encoding = message[index];
                    index++;
                    numScheduledItems = message[index];
                    index++;
                    
                    lenScheduledItem = new int[numScheduledItems];
                    strScheduledItem = new String[numScheduledItems];
                    // The job title length is what is left of cmdLength after flag, encoding and
                    // count (3 bytes) and each item's 2-byte length plus text. Example: cmdLength
                    // 20 with items of 4 and 5 bytes leaves 20 - 3 - 6 - 7 = 4 title bytes.
                    int _nSizeOfJobTitle = cmdLength-3;
                    for(int i=0; i<numScheduledItems; i++) {
                        lenScheduledItem[i] = Utils.BytesToIntByBigEndian(message, index, 2); index += 2;
                        strScheduledItem[i] = Utils.MakeEUC_KRString(message, index, lenScheduledItem[i]);
                        index += lenScheduledItem[i];
                        
                        _nSizeOfJobTitle -= (lenScheduledItem[i]+2);
                    }
                    jobTitle = Utils.MakeEUC_KRString(message, index, _nSizeOfJobTitle);
                    
                    index += _nSizeOfJobTitle;
                }
                break;
            case COMMAND_DISPLAY_SYS:
                currItemPosition = message[index];
                index++;
                currItemStatus = message[index];
                index++;
                break;
            case COMMAND_DISPLAY_YN:
                encoding = message[index];
                index++;
                displayString = Utils.MakeEUC_KRString(message, index, cmdLength-1);
                index += (cmdLength-1);
                break;
            default:
                index += cmdLength; // input display and other commands: their data is skipped
                break;
            }
            
        }
    }
    
    /**
     * OCM block: a two-byte length and that many command bytes copied out of the buffer; index
     * ends just after them.
     */
    class TcmBodyOCM {
        public int moduleNum;
        
        public int cmdLength;           // 2bytes
        public byte[] command;          // n bytes
        
        private int index;
        
        public TcmBodyOCM(byte[] buffer, int idx, int moduleNum) {
            index = idx;
            this.moduleNum = moduleNum;
            cmdLength = Utils.BytesToIntByBigEndian(buffer, index, 2); index += 2;
            command = new byte[cmdLength];
            System.arraycopy(buffer, index, command, 0, cmdLength); index += cmdLength;
        }
        
        public int getCurrIndex() { return index; }
    }
}
