/*
 * Settles on one user id at construction and builds a UserIdentity from it on request. The id is
 * the first generated username; failing that, a UUID kept in the ConfigStore; failing that, a new
 * UUID that is then stored. buildIdentity and isOptedIn read the stored opt-in flag and look up
 * the advertising id on each call.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.UsernameGenerator;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

class UserIdManager {
   private final Logger log = Logger.getLogger(UserIdManager.class);
   private final ConfigStore userStore;
   private final ContextHolder identifierSource;
   private final String userName;

   UserIdManager(ConfigStore userStore, ContextHolder identifierSource) {
      this.userStore = userStore;
      this.identifierSource = identifierSource;
      this.userName = this.generateUserName(identifierSource, userStore);
      if (this.log.isDebugEnabled()) {
         this.log.debug("user ID: " + this.userName);
      }
      
   }

   private String generateUserName(ContextHolder identifierSource, ConfigStore store) {
      UsernameGenerator usernameGenerator = new UsernameGenerator(identifierSource, (String)null);
      List usernames = new LinkedList();
      usernameGenerator.generateUsernames(usernames);
      if (this.log.isDebugEnabled()) {
         this.log.debug("generated " + usernames.size() + " usernames");
      }
      
      if (usernames.size() > 0) {
         return (String)usernames.get(0);
      } else {
         String uuid = store.getUserUuid();
         if (uuid != null && uuid.length() > 0) {
            this.log.debug("loaded a user UUID that was stored previously");
            return uuid;
         } else {
            // Keeps only the high 64 bits of a random UUID, as lowercase hex without leading
            // zeros, so the id has at most 16 characters; storing it lets later runs reuse it.
            uuid = Long.toHexString(UUID.randomUUID().getMostSignificantBits());
            store.setUserUuid(uuid);
            this.log.debug("generated a new user UUID");
            return uuid;
         }
      }
   }

   UserIdentity buildIdentity() {
      Boolean adTrackingEnabled = this.userStore.getOptedIn();
      // An explicit opt-out always yields no secret, and the advertising id is not looked up.
      if (adTrackingEnabled != null && !adTrackingEnabled) {
         return new UserIdentity(this.userName, (String)null);
      } else {
         String adId = AdIdLookup.getAdvertisingId(this.identifierSource);
         // With no stored choice and no advertising id there is no secret either. Otherwise a
         // stored client id wins over the advertising id, and the secret can still be null when
         // opt-in is true but neither id exists.
         if (adTrackingEnabled == null && adId == null) {
            return new UserIdentity(this.userName, (String)null);
         } else {
            String secret = this.userStore.getClientId();
            secret = secret != null ? secret : adId;
            return new UserIdentity(this.userName, secret);
         }
      }
   }

   boolean isOptedIn() {
      Boolean adTrackingEnabled = this.userStore.getOptedIn();
      if (adTrackingEnabled != null && !adTrackingEnabled) {
         this.log.debug("explicitly opted out");
         return false;
      } else {
         // A stored true is not enough on its own: unless the user opted out, the result depends
         // only on whether an advertising id is found.
         String adId = AdIdLookup.getAdvertisingId(this.identifierSource);
         return adId != null;
      }
   }
}
