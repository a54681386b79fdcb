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
    private List<FormModal.Item> race = null;

    public List<FormModal.Item> getRace() {
        return race;
    }
}
