// Stand-in for the AWS SDK's Cognito credentials provider: no credentials are fetched, since the
// DynamoDB stand-in (stubs/aws) needs none.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
