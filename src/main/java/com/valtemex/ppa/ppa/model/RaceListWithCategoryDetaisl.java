/*
 * Gson model for a response listing races, each with an id, a name and a nested list of categories
 * (category name and id), plus an overall status. The nesting follows the JSON, racelist to
 * raceCategegory to category and categoryid. Keys such as raceCategegory must match the server's
 * spelling exactly, because @SerializedName maps them one to one.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RaceListWithCategoryDetaisl {

    @SerializedName("racelist")
    @Expose
    private List<Racelist> racelist = null;
    @SerializedName("status")
    @Expose
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<Racelist> getRacelist() {
        return racelist;
    }

    public void setRacelist(List<Racelist> racelist) {
        this.racelist = racelist;
    }


    public class Racelist {

        @SerializedName("raceid")
        @Expose
        private String raceid;
        @SerializedName("racename")
        @Expose
        private String racename;
        @SerializedName("raceCategegory")
        @Expose
        private List<RaceCategegory> raceCategegory = null;

        public String getRacename() {
            return racename;
        }

        public void setRacename(String racename) {
            this.racename = racename;
        }

        public String getRaceid() {
            return raceid;
        }

        public void setRaceid(String raceid) {
            this.raceid = raceid;
        }

        public List<RaceCategegory> getRaceCategegory() {
            return raceCategegory;
        }

        public void setRaceCategegory(List<RaceCategegory> raceCategegory) {
            this.raceCategegory = raceCategegory;
        }


        /**
         * Nested two levels deep; Gson fills one from each element of a race's raceCategegory
         * array.
         */
        public class RaceCategegory {

            @SerializedName("category")
            @Expose
            private String category;
            @SerializedName("categoryid")
            @Expose
            private String categoryid;

            public String getCategory() {
                return category;
            }

            public void setCategory(String category) {
                this.category = category;
            }

            public String getCategoryid() {
                return categoryid;
            }

            public void setCategoryid(String categoryid) {
                this.categoryid = categoryid;
            }

        }

    }


}
