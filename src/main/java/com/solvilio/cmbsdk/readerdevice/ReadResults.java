package com.solvilio.cmbsdk.readerdevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import result.ComplexResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A grouped read event. Returned by a read process.
 */
public class ReadResults implements Parcelable, Iterable<ReadResult> {
    /**
     * Index 0 holds the main result and any later entries are sub-results, as getSubResults
     * assumes.
     */
    private final ArrayList<ReadResult> results;
    private String xml;


    public ReadResults() { this.results = new ArrayList<>(); }
    /**
     * The given list is kept as is, not copied.
     */
    ReadResults(ArrayList<ReadResult> results, String xml){
        this.results = results;
        this.xml = xml;
    }
    /**
     * The read order must mirror writeToParcel: the count, then each result, then xml.
     */
    ReadResults(Parcel in) {
        results = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            results.add((ReadResult)in.readSerializable());
        }
        xml = (String)in.readSerializable();
    }

    public static ReadResults parse(ComplexResult result, ReaderDevice.ResultParser parser,
                                    ReadStringEncoding encoding, DataManDeviceClass deviceClass) {
        ReadResultsParser rrParser = new ReadResultsParser();
        return rrParser.parse(result, parser, encoding, deviceClass);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The count is written first so the Parcel constructor knows how many results to read
        // back.
        parcel.writeInt(results.size());
        for (Iterator<ReadResult> iterator = results.iterator(); iterator.hasNext();){
            parcel.writeSerializable(iterator.next());
        }
        // xml goes through writeSerializable like the results, so the constructor must read it the
        // same way.
        parcel.writeSerializable(xml);
    }

    public static final Parcelable.Creator<ReadResults> CREATOR = new Creator<ReadResults>() {
        @Override
        public ReadResults createFromParcel(Parcel parcel) {
            return new ReadResults(parcel);
        }

        @Override
        public ReadResults[] newArray(int i) {
            return new ReadResults[i];
        }
    };

    /**
     * Gets iterator through read result collection.
     * @return Read result collection iterator.
     */
    @Override
    public Iterator<ReadResult> iterator() {
        return results.iterator();
    }

    /**
     * Gets result from an array by index.
     * @param index Result index.
     * @return Resulting item.
     */
    public ReadResult getResultAt(int index){
        return results.get(index);
    }

    /**
     * Gets count of results in the sequence.
     */
    public int getCount(){
        return results.size();
    }

    /**
     * Gets result XML.
     * @return result XML.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Gets array of subResults.
     * @return Subresults array, if subresults are available, or null otherwise.
     */
    public List<ReadResult> getSubResults(){
        // Returns a view backed by results, without index 0. It is null when there are zero or one
        // results, for example null for a single result and a view of 2 for 3 results.
        return (results != null && results.size() > 1) ? results.subList(1, results.size()) : null;
    }

}
