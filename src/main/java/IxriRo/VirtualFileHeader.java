/*
 * Holds the fields of one virtual-file header and converts them to and from byte records whose
 * field offsets depend on the protocol version. parse reads the layout that writeEnvelope writes,
 * and parseExtended reads the one with creator and reason that writeNotice writes; both reset
 * every field first. writeEnvelope and writeNotice add an "E" or "N" record to a CommandBuilder.
 * Under version 3 they also add a length-prefixed attributes block and auxiliary block, which hold
 * either the stored bytes, a signature over toBytes, or nothing.
 */
package IxriRo;

class VirtualFileHeader {
    private String fileName;
    private String date;
    private String time;
    private String userData;
    private String destination;
    private String originator;
    private byte[] attributes;
    private byte[] auxiliaryData;
    private String creator;
    private String reasonText;
    /**
     * Zero means no reason: setDefaultReasonCode only replaces a zero, and toBytes writes the
     * creator only when this is non-zero.
     */
    private int reasonCode;
    /**
     * Reset to true; together with a non-zero reason code it decides whether toBytes includes the
     * creator.
     */
    private boolean hasCreator;

    public VirtualFileHeader() {
        this.reset();
    }

    private void reset() {
        this.fileName = "";
        this.date = "";
        this.time = "";
        this.userData = "";
        this.destination = "";
        this.originator = "";
        this.attributes = new byte[0];
        this.auxiliaryData = new byte[0];
        this.creator = "";
        this.reasonText = "";
        this.reasonCode = 0;
        this.hasCreator = true;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Builds the combined date-time text from the stored date and time for the given country code.
     */
    public String encode(String countryCode) {
        return VirtualFileDescription.formatDateTime(this.date, this.time, countryCode);
    }

    public String getDestination() {
        return this.destination;
    }

    public String getOriginator() {
        return this.originator;
    }

    public byte[] getAttributes() {
        return this.attributes;
    }

    /**
     * An empty array gives an empty string without calling the encoder; setAttributes is the
     * inverse and turns null or empty text back into an empty array.
     */
    public String getAttributesString() {
        if (this.attributes.length == 0) {
            return "";
        }

        return ByteUtils.encode(this.attributes);
    }

    public byte[] getAuxiliaryData() {
        return this.auxiliaryData;
    }

    public String getAuxiliaryDataString() {
        if (this.auxiliaryData.length == 0) {
            return "";
        }

        return ByteUtils.encode(this.auxiliaryData);
    }

    public String getCreator() {
        return this.creator;
    }

    public String getReasonText() {
        return this.reasonText;
    }

    public int getReasonCode() {
        return this.reasonCode;
    }

    public boolean hasCreator() {
        return this.hasCreator;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The converted value is split, not checked: below version 2 a 12-character value gives a
     * 6-character date and a 6-character time, and a value shorter than the split point makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public void setDateTime(String dateTime, int tpVersion) {
        String value = VirtualFileDescription.toDateTimeString(dateTime, tpVersion);
        // Protocol version 2 and later use an 8 digit date and a 10 digit time
        if (tpVersion >= 2) {
            this.date = value.substring(0, 8);
            this.time = value.substring(8);
        } else {
            this.date = value.substring(0, 6);
            this.time = value.substring(6);
        }
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public void setAttributes(String attributes) {
        if (attributes == null || attributes.length() == 0) {
            this.attributes = new byte[0];
            return;
        }

        this.attributes = ByteUtils.decode(attributes);
    }

    public void setAuxiliaryData(String auxiliaryData) {
        if (auxiliaryData == null || auxiliaryData.length() == 0) {
            this.auxiliaryData = new byte[0];
            return;
        }

        this.auxiliaryData = ByteUtils.decode(auxiliaryData);
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Fills only an unset reason, null or empty, so a reason already set through setReasonText is
     * kept.
     */
    public void setDefaultReasonText(String reasonText) {
        if (this.reasonText == null || this.reasonText.length() == 0) {
            this.reasonText = reasonText;
        }
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    /**
     * Same rule for the code: only a zero code is replaced.
     */
    public void setDefaultReasonCode(int reasonCode) {
        if (this.reasonCode == 0) {
            this.reasonCode = reasonCode;
        }
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setHasCreator(boolean hasCreator) {
        this.hasCreator = hasCreator;
    }

    /**
     * Produces the bytes that writeEnvelope and writeNotice sign: name 26, then date and time as 8
     * and 10 from version 2 or 6 and 6 below it, destination 25 and originator 25. Creator 25
     * follows only when the reason code is non-zero and hasCreator is set, and the raw attributes
     * come last with no length prefix.
     */
    public byte[] toBytes(int tpVersion) {
        CommandBuilder writer = new CommandBuilder(false);
        writer.writeField(this.fileName, 26, "Virtual File Name");
        if (tpVersion >= 2) {
            writer.writeField(this.date, 8, "Virtual File Date");
            writer.writeField(this.time, 10, "Virtual File Time");
        } else {
            writer.writeField(this.date, 6, "Virtual File Date");
            writer.writeField(this.time, 6, "Virtual File Time");
        }

        writer.writeField(this.destination, 25, "Destination");
        writer.writeField(this.originator, 25, "Originator");
        if (this.reasonCode != 0 && this.hasCreator) {
            writer.writeField(this.creator, 25, "Creator");
        }

        writer.writeBytes(this.attributes);
        return writer.toByteArray();
    }

    /**
     * Byte 0 is skipped and the name sits at 1 to 26. Both date-time layouts end at offset 48 (36
     * + 6 + 6 and 30 + 8 + 10), so user data, destination and originator sit at 48, 56 and 81 in
     * every version.
     */
    public void parse(byte[] data, int startIndex, int tpVersion) {
        // Resetting first makes fields this layout does not carry, such as creator and reason,
        // fall back to their defaults instead of keeping earlier values.
        this.reset();
        this.fileName = ByteUtils.readString(data, startIndex + 1, 26).trim();
        if (tpVersion < 2) {
            this.date = ByteUtils.readString(data, startIndex + 36, 6);
            this.time = ByteUtils.readString(data, startIndex + 42, 6);
        } else {
            // Counting the leading "E" as one byte, these match what writeEnvelope writes from
            // version 2: 1 + 26 + 3 reserved = 30 for the date and 30 + 8 = 38 for the time.
            this.date = ByteUtils.readString(data, startIndex + 30, 8);
            this.time = ByteUtils.readString(data, startIndex + 38, 10);
        }

        this.userData = ByteUtils.readString(data, startIndex + 48, 8).trim();
        this.destination = ByteUtils.readString(data, startIndex + 56, 25).trim();
        this.originator = ByteUtils.readString(data, startIndex + 81, 25).trim();
        // Version 3 appends two length-prefixed blocks: attributes, then auxiliary data
        if (tpVersion == 3) {
            // Each block is a two-byte length followed by that many bytes. For an attributes
            // length of 5, the auxiliary length is read at startIndex + 113 and its data starts at
            // startIndex + 115.
            int attributesLength = CommandBuilder.readLength(data[startIndex + 106], data[startIndex + 107]);
            this.attributes = ByteUtils.readBytes(data, startIndex + 108, attributesLength);
            int auxiliaryDataOffset = startIndex + 108 + attributesLength;
            int auxiliaryDataLength = CommandBuilder.readLength(data[auxiliaryDataOffset], data[auxiliaryDataOffset + 1]);
            this.auxiliaryData = ByteUtils.readBytes(data, auxiliaryDataOffset + 2, auxiliaryDataLength);
        }
    }

    /**
     * Layout with creator and reason: name 1-26, date 33-40, time 41-50, destination 51,
     * originator 76, creator 101, then a 2-digit reason code at 126, a 3-digit text length at 128
     * and the text from 131. Date and time are read as 8 and 10 from version 2; below it they are
     * 6 and 6 at 36 and 42, and every later field sits 3 bytes earlier. Non-digit code or length
     * text makes Integer.parseInt throw NumberFormatException.
     */
    public void parseExtended(byte[] data, int startIndex, int tpVersion) {
        this.reset();
        this.fileName = ByteUtils.readString(data, startIndex + 1, 26).trim();
        if (tpVersion < 2) {
            this.date = ByteUtils.readString(data, startIndex + 36, 6);
            this.time = ByteUtils.readString(data, startIndex + 42, 6);
            // The remaining fields sit 3 bytes earlier than in the version 2 layout
            startIndex -= 3;
        } else {
            // These match writeNotice from version 2, where "N", 26 name bytes and 6 reserved
            // bytes put the date at 33.
            this.date = ByteUtils.readString(data, startIndex + 33, 8);
            this.time = ByteUtils.readString(data, startIndex + 41, 10);
        }
        this.destination = ByteUtils.readString(data, startIndex + 51, 25).trim();
        this.originator = ByteUtils.readString(data, startIndex + 76, 25).trim();
        this.creator = ByteUtils.readString(data, startIndex + 101, 25).trim();
        this.reasonCode = Integer.parseInt(ByteUtils.readString(data, startIndex + 126, 2));
        // The length counts bytes, not characters, and the text is decoded as UTF-8 from exactly
        // that many bytes. For a length of 5 the version 3 blocks start at startIndex + 136.
        int reasonLength = Integer.parseInt(ByteUtils.readString(data, startIndex + 128, 3));
        this.reasonText = new String(data, startIndex + 131, reasonLength, java.nio.charset.StandardCharsets.UTF_8);
        if (tpVersion == 3) {
            int attributesOffset = startIndex + 131 + reasonLength;
            int attributesLength = CommandBuilder.readLength(data[attributesOffset], data[attributesOffset + 1]);
            this.attributes = ByteUtils.readBytes(data, attributesOffset + 2, attributesLength);
            int auxiliaryDataOffset = attributesOffset + 2 + attributesLength;
            int auxiliaryDataLength = CommandBuilder.readLength(data[auxiliaryDataOffset], data[auxiliaryDataOffset + 1]);
            this.auxiliaryData = ByteUtils.readBytes(data, auxiliaryDataOffset + 2, auxiliaryDataLength);
        }
    }

    /**
     * Copies name, date, time, user data, destination, originator and attributes from the
     * description; creator, reason and auxiliary data stay as they were.
     */
    public void copyFrom(VirtualFileDescription description) {
        this.fileName = description.getFileName();
        this.date = description.getDate();
        this.time = description.getTime();
        this.userData = description.getUserData();
        this.destination = description.getDestination();
        this.originator = description.getOriginator();
        this.attributes = description.getAttributes();
    }

    /**
     * Writes an "E" record in which the reserved field, 3 bytes from version 2 and 9 below it,
     * puts the date where parse reads it. Only version 3 adds data after the originator, and the
     * branch taken there also rewrites the stored blocks.
     */
    public void writeEnvelope(CommandBuilder payload, int tpVersion, CertificateWithKey key, Object keyPassphrase, boolean preserveAuxiliary) {
        payload.writeText("E");
        payload.writeField(this.fileName, 26, "Virtual File Name");
        if (tpVersion >= 2) {
            payload.writeField("", 3, "Reserved");
            payload.writeField(this.date, 8, "Virtual File Date");
            payload.writeField(this.time, 10, "Virtual File Time");
        } else {
            payload.writeField("", 9, "Reserved");
            payload.writeField(this.date, 6, "Virtual File Date");
            payload.writeField(this.time, 6, "Virtual File Time");
        }

        payload.writeField("", 8, "User Data");
        payload.writeField(this.destination, 25, "Destination");
        payload.writeField(this.originator, 25, "Originator");
        if (tpVersion == 3) {
            // Preserving sends both stored blocks unchanged and returns, leaving the fields as
            // they are.
            if (preserveAuxiliary) {
                byte[] attributesData = this.attributes;
                byte[] auxiliary = this.auxiliaryData;
                // Each length goes out as a high byte then a low byte, so a length of 300 is
                // written as 1 and 44.
                payload.writeByte(attributesData.length >> 8 & 255);
                payload.writeByte(attributesData.length & 255);
                payload.writeBytes(attributesData);
                payload.writeByte(auxiliary.length >> 8 & 255);
                payload.writeByte(auxiliary.length & 255);
                payload.writeBytes(auxiliary);
                return;
            }

            // With a key, the signature takes the auxiliary block's place. The signed input is
            // toBytes for the same version, which already ends with the attributes, and the
            // engine's output is both written and stored as auxiliaryData.
            if (key != null) {
                byte[] attributesData = this.attributes;
                // Sign the header fields and send the signature as auxiliary data
                SmimeEngine signingContext = new SmimeEngine(null, keyPassphrase);
                // Signing leaves out the certificate and both kinds of headers and is not
                // detached, so the output carries the signed content along with the signature.
                signingContext.setIncludeCertificate(false);
                signingContext.config("IncludeHeaders=false");
                signingContext.config("IncludeInternalHeaders=false");
                signingContext.setSigningCertificate(key);
                signingContext.setInputData(toBytes(tpVersion));
                signingContext.setDetached(false);
                signingContext.sign();
                byte[] digest = signingContext.getOutputData();
                payload.writeByte(attributesData.length >> 8 & 255);
                payload.writeByte(attributesData.length & 255);
                payload.writeBytes(attributesData);
                payload.writeByte(digest.length >> 8 & 255);
                payload.writeByte(digest.length & 255);
                payload.writeBytes(digest);
                this.auxiliaryData = digest;
            } else {
                // Without a key, four zero bytes stand for two empty blocks, and the stored blocks
                // are cleared to match.
                payload.writeBytes(new byte[4]);
                this.attributes = new byte[0];
                this.auxiliaryData = new byte[0];
            }
        } else {
            // Versions other than 3 send no blocks, so both are cleared.
            this.attributes = new byte[0];
            this.auxiliaryData = new byte[0];
        }
    }

    /**
     * Writes an "N" record in the layout parseExtended reads. An empty creator is first replaced
     * by the originator and a null reason text by an empty string; this happens before signing, so
     * toBytes sees the same creator that is written. The version 3 handling is the same as in
     * writeEnvelope.
     */
    public void writeNotice(CommandBuilder payload, int tpVersion, CertificateWithKey key, Object keyPassphrase, boolean preserveAuxiliary) {
        if (this.creator.length() == 0) {
            this.creator = this.originator;
        }

        if (this.reasonText == null) {
            this.reasonText = "";
        }

        // The length field below holds the byte count of this converted text, which is what
        // parseExtended reads back.
        byte[] reasonTextBytes = ByteUtils.toBytes(this.reasonText);
        payload.writeText("N");
        payload.writeField(this.fileName, 26, "Virtual File Name");
        if (tpVersion >= 2) {
            // Six reserved bytes here, against three in the envelope, move the date to offset 33.
            payload.writeField("", 6, "Reserved");
            payload.writeField(this.date, 8, "Virtual File Date");
            payload.writeField(this.time, 10, "Virtual File Time");
        } else {
            payload.writeField("", 9, "Reserved");
            payload.writeField(this.date, 6, "Virtual File Date");
            payload.writeField(this.time, 6, "Virtual File Time");
        }

        payload.writeField(this.destination, 25, "Destination");
        payload.writeField(this.originator, 25, "Originator");
        payload.writeField(this.creator, 25, "Creator");
        // The reason code takes two digits and the text length three, the widths parseExtended
        // reads at 126 and 128.
        payload.writeNumber(this.reasonCode, 2, "Reason code");
        payload.writeNumber(reasonTextBytes.length, 3, "Reason text length");
        payload.writeBytes(reasonTextBytes);
        if (tpVersion == 3) {
            if (preserveAuxiliary) {
                byte[] attributesData = this.attributes;
                byte[] auxiliary = this.auxiliaryData;
                payload.writeByte(attributesData.length >> 8 & 255);
                payload.writeByte(attributesData.length & 255);
                payload.writeBytes(attributesData);
                payload.writeByte(auxiliary.length >> 8 & 255);
                payload.writeByte(auxiliary.length & 255);
                payload.writeBytes(auxiliary);
                return;
            }

            if (key != null) {
                byte[] attributesData = this.attributes;
                // Sign the header fields and send the signature as auxiliary data
                SmimeEngine signingContext = new SmimeEngine(null, keyPassphrase);
                signingContext.setIncludeCertificate(false);
                signingContext.config("IncludeHeaders=false");
                signingContext.config("IncludeInternalHeaders=false");
                signingContext.setSigningCertificate(key);
                signingContext.setInputData(toBytes(tpVersion));
                signingContext.setDetached(false);
                signingContext.sign();
                byte[] digest = signingContext.getOutputData();
                payload.writeByte(attributesData.length >> 8 & 255);
                payload.writeByte(attributesData.length & 255);
                payload.writeBytes(attributesData);
                payload.writeByte(digest.length >> 8 & 255);
                payload.writeByte(digest.length & 255);
                payload.writeBytes(digest);
                this.auxiliaryData = digest;
            } else {
                payload.writeBytes(new byte[4]);
                this.attributes = new byte[0];
                this.auxiliaryData = new byte[0];
            }
        } else {
            this.attributes = new byte[0];
            this.auxiliaryData = new byte[0];
        }
    }
}
