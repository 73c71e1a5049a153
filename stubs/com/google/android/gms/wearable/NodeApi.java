package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' Wearable.NodeApi, which does not run here: the one connected
 * node is StandInWatch.
 */
public class NodeApi {

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return Collections.<Node>singletonList(StandInWatch.NODE);
            }
        });
    }

    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }
}
