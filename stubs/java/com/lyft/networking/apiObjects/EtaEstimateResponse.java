// Stand-in for the Lyft SDK's EtaEstimateResponse: a pickup time per ride type.
package com.lyft.networking.apiObjects;

import java.util.List;

public class EtaEstimateResponse {
    public List<Eta> eta_estimates;
}
