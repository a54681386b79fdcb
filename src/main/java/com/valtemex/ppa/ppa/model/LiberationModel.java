package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * racelistinfo answer: the races a liberation can be sent for, each a name with its id.
 */
public class LiberationModel {

    @SerializedName("race")
    @Expose
    private List<Race> race = null;

    public List<Race> getRace() {
        return race;
    }

    public class Race {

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
