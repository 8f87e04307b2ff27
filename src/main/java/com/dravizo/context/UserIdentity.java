/*
 * Pairs a user id with a secret that UserIdManager sets to null when no secret applies.
 */
package com.dravizo.context;

class UserIdentity {
   final String userId;
   final String secret;

   UserIdentity(String userId, String secret) {
      this.userId = userId;
      this.secret = secret;
   }
}
