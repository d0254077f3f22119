/*
 * Stand-in for a class of the Fadada SDK that the version served by Maven Central
 * (fasc-openapi-java-sdk 5.3.8.1228) lacks. Only its constructor is called.
 */
package com.fasc.open.api.v5_1.client;

public class SmartFormClient {

    private final OpenApiClient openApiClient;

    public SmartFormClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }
}
