package com.solvilio.cmbsdk.readerdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.enums.Symbology;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class representing a result from reading DataMan barcodes, OCRs or Verifiers.
 */
public class ReadResult implements Serializable {
    /**
     * All fields must stay Serializable, because ReadResults parcels each result with
     * writeSerializable.
     */
    private int resultId;
    private boolean goodRead;
    private String readString;
    private byte[] imageData;
    private String imageGraphics;
    private String xml;
    private Symbology symbology;
    private String parsedText;
    private String parsedJson;
    private boolean isGS1;
    /**
     * Never replaced. Entries are added only through putResultExtra, so no value is ever null.
     * Extras are not part of equals or hashCode.
     */
    private final Map resultExtras = new HashMap();


    /** Creates an instance of ReadResult.*/
    ReadResult(){}

    /** Gets result ID.
     * @return result counter.
     */
    public int getID(){
        return resultId;
    }

    /** Gets indication of result quality.
     * @return Good Read (Match) indication.
     */
    public boolean isGoodRead(){
        return goodRead;
    }

    /** Gets result string (decoded message).
     * @return Result string.
     */
    public String getReadString(){
        return readString;
    }

    /** Gets Bitmap result image.
     * @return Bitmap result image, or null if it cannot be decoded.
     */
    public Bitmap getImage(){
        Bitmap bmImage = null;
        try {
            // A null imageData throws on .length and is caught, and decodeByteArray returns null
            // for bytes it cannot decode. Either way the result is null.
            bmImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
        }
        return bmImage;
    }

    /** Returns the image result data not converted into Bitmap.
     * @return image result data.
     */
    public byte[] getImageData(){
        // Returns the stored array itself, so changing it alters this result's image and its
        // equals and hashCode.
        return imageData;
    }

    /** Gets result image graphics, such as the barcode locator.
     * @return graphics XML.
     */
    public String getImageGraphics(){
        return imageGraphics;
    }

    /** Gets result XML.
     * @return result XML.
     */
    public String getXml() {
        return xml;
    }

    /** Gets symbology information.
     * @return Symbology object.
     */
    public Symbology getSymbology() {
        return symbology;
    }

    /** Gets parsed data text.
     * @return parsed text.
     */
    public String getParsedText() {
        return parsedText;
    }

    /** Gets the result formatted into JSON string.
     * @return JSON string.
     */
    public String getParsedJSON() {
        return parsedJson;
    }

    /**
     * Gets the flag reporting if this result was recognized as the GS1 strucutred text.
     * @return TRUE if the GS1 parser detected this result as the GS1 structured text,
     * or FALSE otherwise.
     */
    public boolean getIsGS1() {
        return isGS1;
    }

    /** Sets result ID. */
    void setID(int resultId){
        this.resultId = resultId;
    }

    /** Sets result string (decoded message)*/
    void setReadString(String readString){
        this.readString = readString;
    }

    /** Sets result image. */
    void setImageData(byte[] imageData)
    {
        this.imageData = imageData;
    }

    /** Sets result image graphics, such as the barcode locator. */
    void setImageGraphics(String imageGraphics){
        this.imageGraphics = imageGraphics;
    }

    /** Sets result XML. */
    void setXml(String xml) {
        this.xml = xml;
    }

    /** Sets Good Read (Match) indication.*/
    void setGoodRead(boolean value){
        goodRead = value;
    }

    /** Sets symbology information. */
    void setSymbology(Symbology symbology){
        this.symbology = symbology;
    }

    /** Sets parsed text. */
    void setParsedText(String parsedText) {
        this.parsedText = parsedText;
    }

    /** Sets the Parsed JSON string. */
    void setParsedJSON(String parsedJSON) { parsedJson = parsedJSON; }

    /**
     * Sets the flag reporting if the result is recognized as GS1 structured text.
     * @param value TRUE if the result is GS1 structured text.
     */
    void setIsGS1(boolean value){
        isGS1 = value;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String,String> getResultExtras() {
        return resultExtras;
    }

    /**
     * Null values are skipped, so a missing key means "no value". A null value for an existing key
     * leaves the old value in place, while a non-null value overwrites it.
     */
    void putResultExtra(String key, String value) {
        if (value != null) {
            resultExtras.put(key,value);
        }
    }

    /**
     * Image bytes are compared by content. resultExtras is ignored, so results that differ only in
     * extras are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadResult that = (ReadResult) o;
        return resultId == that.resultId &&
                goodRead == that.goodRead &&
                isGS1 == that.isGS1 &&
                Objects.equals(readString, that.readString) &&
                Arrays.equals(imageData, that.imageData) &&
                Objects.equals(imageGraphics, that.imageGraphics) &&
                Objects.equals(xml, that.xml) &&
                symbology == that.symbology &&
                Objects.equals(parsedText, that.parsedText) &&
                Objects.equals(parsedJson, that.parsedJson);
    }

    @Override
    public int hashCode() {
        // imageData is hashed separately with Arrays.hashCode, because Objects.hash would use the
        // array's identity and break consistency with Arrays.equals in equals.
        int result = Objects.hash(resultId, goodRead, readString, imageGraphics, xml, symbology, parsedText, parsedJson, isGS1);
        result = 31 * result + Arrays.hashCode(imageData);
        return result;
    }
}
