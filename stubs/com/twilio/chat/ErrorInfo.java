package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's ErrorInfo (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public class ErrorInfo {
}
