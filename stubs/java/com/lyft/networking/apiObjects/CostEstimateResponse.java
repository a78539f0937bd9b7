// Stand-in for the Lyft SDK's CostEstimateResponse: a cost estimate per ride type.
package com.lyft.networking.apiObjects;

import java.util.List;

public class CostEstimateResponse {
    public List<CostEstimate> cost_estimates;
}
