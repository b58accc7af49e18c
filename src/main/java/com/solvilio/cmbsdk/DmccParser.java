/*
 * Turns a DMCC byte stream into DmccMessage objects, one byte per parse call, with a state
 * machine. A frame starts with "||". An optional checksum-type number, ":" command id, ":"
 * response id and ";" flag may follow, and then ">" for a command or "[status]" for a response.
 * Payload bytes follow, with backslash escapes undone, up to CR LF. Binary bytes come in
 * afterwards through startBinaryData plus storeBinaryData, or through parse in BINARY_DATA state.
 * A finished or failed message stays readable through getMessage and getState until the next parse
 * call, which first resets and builds a new DmccMessage.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a DMCC message parser. Provides mechanism to parse strings or data to Dmcc message.
 */
class DmccParser {

    enum ParserState {
        EMPTY,
        ERROR,
        AT_HEADER_END,
        AT_MESSAGE_END,
        HEADER_BAR1,
        HEADER_BAR2,
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1,
        HEADER_COMMAND_ID,
        HEADER_SEMICOLON,
        HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        BINARY_DATA,
        HEADER_FIRST_NUM
    }

    /**
     * US-ASCII is used both to decode header characters and to build the payload string from the
     * unescaped bytes.
     */
    private Charset charset = Charset.forName("US-ASCII");
    private DmccMessage message = new DmccMessage();
    /**
     * True while a backslash has been read and the byte it escapes has not.
     */
    private Boolean escaped;
    private ParserState state;
    private ChecksumType checksumType;
    /**
     * Collects the digits of the numeric header field being read; it is cleared at the start of
     * each field, and reset leaves it empty for the first one.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Unescaped payload bytes. With XorAtFooter the last of them is the checksum until LF arrives.
     */
    private List<Byte> payloadBytes = new ArrayList<Byte>();
    private byte checksum;
    /**
     * Count of binary bytes still to come after startBinaryData; reaching zero ends the message.
     */
    private int remainingBinaryBytes;
    /**
     * Only stored and cleared by this class; parse never reads it.
     */
    private int expectedSize;
    private Logger logger;

    DmccParser(Logger logger) {
        this.logger = logger;
        reset();
    }

    /**
     * Matches the whole digit string, so only "0" and "1" are accepted; "10" or "01" is an error
     * and leaves checksumType unchanged.
     */
    private Boolean parseChecksumType(String checksumTypeCode) {
        if (checksumTypeCode.equals("0")) {
            checksumType = ChecksumType.NoChecksum;
            return true;
        } else if (checksumTypeCode.equals("1")) {
            checksumType = ChecksumType.XorAtFooter;
            return true;
        } else {
            reportError(String.format("invalid checksum type: %s", checksumTypeCode));
        }
        return false;
    }

    /**
     * Only digits reach this method, so the NumberFormatException case is an overflow, such as
     * "99999999999", which is beyond int range.
     */
    private Boolean parseCommandId(String commandIdString) {
        try {
            int commandId = Integer.parseInt(commandIdString);
            message.setCommandId(commandId);
            return true;
        } catch (NumberFormatException ex) {
            reportError(String.format("invalid command id: %s", commandIdString));
        }
        return false;
    }

    private Boolean parseResponseId(String responseIdString) {
        try {
            int responseId = Integer.parseInt(responseIdString);
            message.setResponseId(responseId);
            return true;
        } catch (NumberFormatException ex) {
            reportError(String.format("invalid response id: %s", responseIdString));
        }
        return false;
    }

    private Boolean parseStatusCode(String statusCodeString) {
        try {
            int code = Integer.parseInt(statusCodeString);
            message.setStatusCode(code);
            return true;
        } catch (NumberFormatException ex) {
            reportError(String.format("invalid status code: %s", statusCodeString));
        }
        return false;
    }

    /**
     * Called in PAYLOAD and FOOTER_CR states; in those states CR and LF end the payload rather
     * than being stored.
     */
    private void handlePayloadByte(byte nextByte) {
        // undo escaping
        switch (nextByte) {
            // A second backslash emits one literal backslash, so "\\\\" yields a single '\\' and
            // clears the escape.
            case (byte) '\\':
                if (escaped) {
                    payloadBytes.add((byte) '\\');
                    escaped = false;
                } else {
                    escaped = true;
                }
                return;
            case (byte) 't':
                if (escaped) {
                    payloadBytes.add((byte) '\t');
                    escaped = false;
                    return;
                }
                break;
            case (byte) 'r':
                if (escaped) {
                    payloadBytes.add((byte) '\r');
                    escaped = false;
                    return;
                }
                break;
            case (byte) 'n':
                if (escaped) {
                    payloadBytes.add((byte) '\n');
                    escaped = false;
                    return;
                }
                break;
            // The escaped bar and quote are taken as the plain characters.
            case (byte) '|':
                if (escaped) {
                    payloadBytes.add((byte) '|');
                    escaped = false;
                    return;
                }
                break;
            case (byte) '"':
                if (escaped) {
                    payloadBytes.add((byte) '"');
                    escaped = false;
                    return;
                }
                break;
            case '\r':
                // a pending backslash before CR is kept as a literal backslash
                if (state != ParserState.FOOTER_CR) {
                    if (escaped) {
                        payloadBytes.add((byte) '\\');
                        escaped = false;
                    }
                    setState(ParserState.FOOTER_CR);
                    return;
                }
                break;

            case '\n':
                // LF right after CR ends the payload
                if (state == ParserState.FOOTER_CR) {
                    setState(ParserState.FOOTER_LF);
                    if (checksumType == ChecksumType.XorAtFooter) {
                        // With XorAtFooter, the last byte before CR is the checksum. It is removed
                        // from the payload, kept in checksum and checked against the XOR of the
                        // payload bytes.
                        if (payloadBytes.size() < 1) { // at least 1 byte is needed for the checksum
                            reportError("missing checksum byte");
                        } else {
                            // Example: payload bytes 'A' (0x41) and 'B' (0x42) followed by a
                            // checksum byte 0x03 pass, since 0x41 XOR 0x42 is 0x03.
                            checksum = payloadBytes.get(payloadBytes.size() - 1);
                            payloadBytes.remove(payloadBytes.size() - 1);
                            byte sum = 0;
                            for (byte b : payloadBytes) {
                                sum ^= b;
                            }
                            if (sum != checksum) {
                                reportError("incorrect checksum");
                            }
                        }
                    }
                    // After a missing or incorrect checksum the payload is not set, and resetIfDone
                    // discards the message on the next byte.
                    if (state != ParserState.ERROR) {
                        // The state is now FOOTER_LF, and parse ignores further bytes until
                        // startBinaryData or reset changes the state.
                        message.setPayload(new String(toByteArray(payloadBytes), charset));
                        payloadBytes.clear();
                    }
                    return;
                }
                break;

            default:
                if (escaped) {
                    // unknown escape sequence: the backslash and the byte are both kept
                    payloadBytes.add((byte) '\\');
                    payloadBytes.add(nextByte);
                    escaped = false;
                    log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", nextByte, nextByte));
                    return;
                }
                break;
        }
        // any other byte will be used as it is
        payloadBytes.add(nextByte);
    }

    /**
     * Bulk counterpart of storeBinaryData for one byte. It relies on startBinaryData having set a
     * positive count first.
     */
    private void handleBinaryByte(byte nextByte) {
        message.getBinaryData().write(nextByte);
        remainingBinaryBytes--;

        if (remainingBinaryBytes == 0) {
            setState(ParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Runs at the start of every parse call, so the byte that completes a message or causes an
     * error never clears the result. After an error the byte that caused it is dropped, and the
     * next byte must be '|' to start a new frame.
     */
    private void resetIfDone() {
        if (state == ParserState.EMPTY || state == ParserState.AT_MESSAGE_END) {
            reset();
        }
        if (state == ParserState.ERROR) {
            reset();
        }
    }

    /**
     * Control bytes, and bytes of 0x80 and above (negative as signed bytes), print as hex. For
     * example 0x0A gives "<0x0A>", and 0xFF (-1) gives "<0xFF>" through the & 0xFF mask.
     */
    private void reportUnexpectedByte(Boolean first, byte charCode) {
        String textRep;
        final int unprintableBoundary = 32;
        if (charCode < unprintableBoundary) {
            textRep = String.format("<0x%02X>", charCode & 0xFF);
        } else {
            byte[] chars = {charCode};
            textRep = new String(chars, charset);
        }
        reportError(String.format("unexpected byte: %s (%s | is expected)", textRep, first ? "first" : "second"));
    }

    private void reportError(String reason) {
        log("DMCC parser", String.format("parse error: %s", reason));
        setState(ParserState.ERROR);
    }

    private void log(String function, String message) {
        Logger l = logger;
        if (l != null && l.isEnabled()) {
            logger.log(function, message);
        }
    }

    /**
     * Unboxes the list into a primitive array, since String needs byte[] to decode the payload.
     */
    private byte[] toByteArray(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        int resultIndex = 0;
        for (byte b : bytes) {
            result[resultIndex++] = b;
        }
        return result;
    }

    DmccMessage getMessage() {
        return message;
    }

    ParserState getState() {
        return state;
    }

    int getExpectedSize() {
        return expectedSize;
    }

    void setExpectedSize(int expectedSize) {
        this.expectedSize = expectedSize;
    }

    /**
     * Builds a new DmccMessage instead of clearing the old one, so a message taken from getMessage
     * is not modified by later bytes.
     */
    void reset() {
        checksumType = ChecksumType.NoChecksum;
        message = new DmccMessage();
        setState(ParserState.EMPTY);
        buffer.setLength(0);
        escaped = false;
        payloadBytes.clear();
        checksum = 0;
        remainingBinaryBytes = 0;
        expectedSize = 0;
    }

    /**
     * Returns the state after the byte is handled. The caller checks it for FOOTER_LF,
     * AT_MESSAGE_END or ERROR to know when to read the message or begin binary data.
     */
    ParserState parse(byte nextByte) {
        resetIfDone();

        // A byte outside ASCII decodes to a replacement character, which matches no digit or
        // delimiter, so such bytes are accepted only in payload and binary states, where the raw
        // byte is used.
        char nextChar = new String(new byte[]{nextByte}, charset).charAt(0);

        switch (state) {
            case EMPTY:
                if (nextByte == '|') {
                    setState(ParserState.HEADER_BAR1);
                } else {
                    reportUnexpectedByte(true, nextByte);
                }
                break;

            case HEADER_BAR1:
                if (nextByte == '|') {
                    setState(ParserState.HEADER_BAR2);
                } else {
                    reportUnexpectedByte(false, nextByte);
                }
                break;

            // The checksum type, command id and response id are all optional. For example "||>"
            // starts a command payload at once, and "||[0]" starts a response with status 0.
            case HEADER_BAR2:
                if (Character.isDigit(nextChar)) {
                    buffer.append(nextChar);
                    setState(ParserState.HEADER_FIRST_NUM);
                } else if (nextChar == ':') {
                    setState(ParserState.HEADER_COLON1);
                } else if (nextChar == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (nextChar == '>') {
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (nextChar == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after second bar: 0x%02X", nextByte));
                }
                break;

            // Trace of "||1:5;1>": '1' goes into the buffer here; ':' parses checksum type 1
            // (XorAtFooter); '5' becomes the command id when ';' arrives; '1' requests a status
            // code; '>' marks a Command.
            case HEADER_FIRST_NUM:
                if (Character.isDigit(nextChar)) {
                    buffer.append(nextChar);
                } else {
                    if (parseChecksumType(buffer.toString())) {
                        if (nextChar == ':') {
                            setState(ParserState.HEADER_COLON1);
                        } else if (nextChar == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (nextChar == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (nextChar == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else {
                            reportError(String.format("invalid character after header number: 0x%02X", nextByte));
                        }
                    }
                }
                break;

            // A second ':' straight after the first means the command id is absent and a response
            // id follows, as in "||::7[0]".
            case HEADER_COLON1:
                if (Character.isDigit(nextChar)) {
                    buffer.setLength(0);
                    buffer.append(nextChar);
                    setState(ParserState.HEADER_COMMAND_ID);
                } else if (nextChar == ':') {
                    setState(ParserState.HEADER_COLON2);
                } else if (nextChar == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (nextChar == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (nextChar == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after header colon: 0x%02X", nextByte));
                }
                break;

            case HEADER_COMMAND_ID:
                if (Character.isDigit(nextChar)) {
                    buffer.append(nextChar);
                } else {
                    if (parseCommandId(buffer.toString())) {
                        if (nextChar == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (nextChar == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (nextChar == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else {
                            reportError(String.format("invalid character after command id: 0x%02X", nextByte));
                        }
                    }
                }
                break;

            case HEADER_COLON2:
                if (Character.isDigit(nextChar)) {
                    buffer.setLength(0);
                    buffer.append(nextChar);
                    setState(ParserState.HEADER_RESPONSE_ID);
                } else if (nextChar == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (nextChar == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (nextChar == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after header colon: 0x%02X", nextByte));
                }
                break;

            case HEADER_RESPONSE_ID:
                if (Character.isDigit(nextChar)) {
                    buffer.append(nextChar);
                } else {
                    if (parseResponseId(buffer.toString())) {
                        if (nextChar == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (nextChar == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (nextChar == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else {
                            reportError(String.format("invalid character after response id: 0x%02X", nextByte));
                        }
                    }
                }
                break;

            // Only a single '0' or '1' is accepted here, and it must be followed by '>'. A
            // response header ending in '[' cannot carry this flag.
            case HEADER_SEMICOLON:
                if (nextChar == '1') {
                    message.setStatusCodeRequestType(StatusCodeRequestType.Send);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else if (nextChar == '0') {
                    message.setStatusCodeRequestType(StatusCodeRequestType.DoNotSend);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else {
                    reportError(String.format("invalid character after command id: 0x%02X", nextByte));
                }
                break;

            case HEADER_RESP_MODE_FLAG:
                if (nextChar == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else {
                    reportError(String.format("invalid character after response mode flag: 0x%02X", nextByte));
                }
                break;

            // The state changes to PAYLOAD before the byte is handled, because handlePayloadByte
            // tests the state for FOOTER_CR. An immediate CR then ends an empty payload.
            case HEADER_COMMAND_END:
            case STATUS_CLOSE_BRACKET:
                setState(ParserState.PAYLOAD);
                handlePayloadByte(nextByte);
                break;

            case PAYLOAD:
            case FOOTER_CR:
                handlePayloadByte(nextByte);
                break;

            case FOOTER_LF:
            case AT_MESSAGE_END:
                break;

            case BINARY_DATA:
                handleBinaryByte(nextByte);
                break;

            // DMCC response parser states
            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(nextChar)) {
                    buffer.setLength(0);
                    buffer.append(nextChar);
                    setState(ParserState.STATUS_CODE);
                } else {
                    reportError(String.format("invalid character after opening bracket: 0x%02X", nextByte));
                }
                break;

            // Multi-digit codes build up in the buffer, and the first non-digit must be ']'; for
            // example "[12]" stores status code 12.
            case STATUS_CODE:
                if (Character.isDigit(nextChar)) {
                    buffer.append(nextChar);
                } else {
                    if (parseStatusCode(buffer.toString())) {
                        if (nextChar == ']') {
                            setState(ParserState.STATUS_CLOSE_BRACKET);
                        } else {
                            reportError(String.format("invalid character in status code: 0x%02X", nextByte));
                        }
                    }
                }
                break;

            default:
                reportError(String.format("invalid parser state: %s", state.toString()));
                break;
        }

        return state;
    }

    void setState(final ParserState newState) {
        state = newState;
    }

    /**
     * A size of zero or less ends the message at once, and the next parse call resets the parser.
     */
    void startBinaryData(int size) {
        if (size > 0) {
            remainingBinaryBytes = size;
            ByteArrayOutputStream data = new ByteArrayOutputStream(remainingBinaryBytes);
            message.setBinaryData(data);
            setState(ParserState.BINARY_DATA);
        } else {
            // Received empty binary data.
            setState(ParserState.AT_MESSAGE_END);
        }
    }

    /**
     * For example, with 10 bytes remaining, a count of 4 leaves 6. A count of 12 sets ERROR
     * without writing anything and keeps the partial data.
     */
    void storeBinaryData(byte[] data, int start, int count) {
        if (remainingBinaryBytes < count) {
            setState(ParserState.ERROR);
            return;
        }

        ByteArrayOutputStream stream = message.getBinaryData();
        stream.write(data, start, count);

        remainingBinaryBytes -= count;
        if (remainingBinaryBytes == 0) {
            setState(ParserState.AT_MESSAGE_END);
        }
    }
}
