/*
 * Holds one service level as read from JSON through Gson, with fields mapped by name except the
 * id, which comes from the "_id" key. Every field except photo and roundTripEnabled carries
 * @Expose, so under a Gson built to require @Expose those two are never filled and keep their
 * defaults of null and false. The level type is kept as a raw int, and the nested LevelType enum
 * lists the int codes it can take; nothing here converts between them.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a category of transportation services offered by a company, for example: Standard,
 * Premium,...
 */
public class ServiceLevel {

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public void setDestinationRequired(boolean destinationRequired) {
        this.destinationRequired = destinationRequired;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<InputField> inputFields) {
        this.inputFields = inputFields;
    }

    /**
     *  Type of service levels
     */
    public enum LevelType {
        /**
         * Each constant carries the int that matches the levelType field, and getValue returns it;
         * for example Corporate.getValue() gives 1, so a caller checks getLevelType() ==
         * LevelType.Corporate.getValue().
         */
        Unknown(-1),
        Retail(0),
        Corporate(1);

        private int value;
        LevelType(int v) { value = v; }

        public int getValue() {
            return value;
        }
    }

    @Expose
    @SerializedName("_id")
    private String Id;

    @Expose
    private String description;
    @Expose
    private boolean promptForPassengerCount;
    @Expose
    private String name;
    @Expose
    private String group;
    @Expose
    private int levelType;

    @Expose
    private int prescheduleInterval;

    @Expose
    private boolean destinationRequired;

    @Expose
    private List<InputField> inputFields;

    @Expose
    private CorporateAccount corporateAccount;

    private String photo;

    private boolean roundTripEnabled;
    /**
     * Starting with an empty list means a freshly built instance returns a non-null list from
     * getInputFields; setInputFields(null) can still make it null.
     */
    public ServiceLevel(){
        inputFields = new ArrayList<InputField>();
    }

    public CorporateAccount getCorporateAccount() {
        return corporateAccount;
    }

    public void setCorporateAccount(CorporateAccount account) {
        corporateAccount = account;
    }

    /**
     * Returns the stored int as is, which may be a value that no LevelType constant has.
     */
    public int getLevelType(){return levelType;}
    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public String getId(){
        return Id;
    }
    public void setId(String value){
        Id = value;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String value){
        description = value;
    }

    public String getName(){
        return name;
    }
    public void setName(String value){
        name = value;
    }

    /**
     * How far in advance the service level expects rides to be scheduled.
     */
    public int getPrescheduleInterval() {
        return prescheduleInterval;
    }

    public void setPrescheduleInterval(int prescheduleInterval) {
        this.prescheduleInterval = prescheduleInterval;
    }

    public String getGroup(){
        return group;
    }
    public void setGroup(String value){
        group = value;
    }

    public boolean isPromptForPassengerCount() {
        return promptForPassengerCount;
    }

    public boolean isRoundTripEnabled() {
        return roundTripEnabled;
    }

    public String getPhoto() {
        return photo;
    }
}
