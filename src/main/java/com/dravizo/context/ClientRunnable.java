/*
 * Adapts a DemographicsRequest to Runnable, so a thread or executor can send it through the stored
 * HttpClient.
 */
package com.dravizo.context;

import org.apache.http.client.HttpClient;

class ClientRunnable implements Runnable {
    final DemographicsRequest serverClient;
    final HttpClient client;

    ClientRunnable(DemographicsRequest serverClient, HttpClient client) {
      this.serverClient = serverClient;
      this.client = client;
    }

    @Override
    public void run() {
      serverClient.sendRequest(client);
    }
  }
