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
    private List<Color> color = null;
    @SerializedName("birdtype")
    @Expose
    private List<Birdtype> birdtype = null;

    public List<Color> getColor() {
        return color;
    }

    public List<Birdtype> getBirdtype() {
        return birdtype;
    }

    public class Color {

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

    public class Birdtype {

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
