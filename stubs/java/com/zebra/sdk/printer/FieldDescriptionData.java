// Stand-in for the Zebra Link-OS SDK (not the real library): one ^FN variable field of a stored format.
package com.zebra.sdk.printer;

public class FieldDescriptionData {
    public int fieldNumber;
    public String fieldName;

    public FieldDescriptionData(int fieldNumber, String fieldName) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
    }
}
