package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * FORM_URL answer: the colour and bird type choices, each a name with its id.
 */
public class FormModal {

    @SerializedName("color")
    @Expose
    private List<Item> color = null;
    @SerializedName("birdtype")
    @Expose
    private List<Item> birdtype = null;

    public List<Item> getColor() {
        return color;
    }

    public List<Item> getBirdtype() {
        return birdtype;
    }

    /** One choice: a name with its id (also the races of LiberationModel). */
    public static class Item {

        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("ide")
        @Expose
        private String ide;

        public String getName() {
            return name;
        }

        public String getIde() {
            return ide;
        }
    }
}
