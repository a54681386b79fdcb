/*
 * Gson model for a race list response, holding a count and the races, each with id, name, date and
 * status as strings. Race_List_Adapter shows each race's name and date and passes race_ide on as
 * the "id" extra.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RacelistModel {

    @SerializedName("racelist")
    @Expose
    private List<Racelist> racelist = null;
    @SerializedName("race_count")
    @Expose
    private Integer raceCount;

    /**
     * Gson fills a List field with an ArrayList, so this cast holds after parsing. A list set
     * through setRacelist must also be an ArrayList, or the cast throws ClassCastException.
     * Returns null when the key was absent.
     */
    public ArrayList<Racelist> getRacelist() {
        return (ArrayList<Racelist>) racelist;
    }

    public void setRacelist(List<Racelist> racelist) {
        this.racelist = racelist;
    }

    public Integer getRaceCount() {
        return raceCount;
    }

    public void setRaceCount(Integer raceCount) {
        this.raceCount = raceCount;
    }


    public class Racelist {

        @SerializedName("race_ide")
        @Expose
        private String raceIde;
        @SerializedName("race_name")
        @Expose
        private String raceName;
        @SerializedName("race_date")
        @Expose
        private String raceDate;
        /**
         * Kept as a String, so any comparison by callers is a text comparison, not a numeric one.
         */
        @SerializedName("race_status")
        @Expose
        private String raceStatus;

        public String getRaceIde() {
            return raceIde;
        }

        public void setRaceIde(String raceIde) {
            this.raceIde = raceIde;
        }

        public String getRaceName() {
            return raceName;
        }

        public void setRaceName(String raceName) {
            this.raceName = raceName;
        }

        public String getRaceDate() {
            return raceDate;
        }

        public void setRaceDate(String raceDate) {
            this.raceDate = raceDate;
        }

        public String getRaceStatus() {
            return raceStatus;
        }

        public void setRaceStatus(String raceStatus) {
            this.raceStatus = raceStatus;
        }

    }

}
