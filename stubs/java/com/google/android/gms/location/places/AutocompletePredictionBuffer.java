// Stand-in for Google Places' AutocompletePredictionBuffer: the predictions of one query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> {
    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(status, predictions);
    }
}
