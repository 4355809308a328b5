/*
 * Talks to a remote login service: it checks whether this install is logged in, logs it out,
 * builds the login address and posts a sheet. Every request carries a per-install UUID kept in
 * default shared preferences. Credential and logout requests answer through private relay events,
 * and while any of them is outstanding the enum instance stays registered on Events.DATA. Each
 * relay handler lowers the count, unregisters at zero and reposts a public event on Events.MAIN
 * with the same request id. Posting a sheet skips the relay and the counter and answers with
 * PostEvent directly.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public enum Facebook
{
   /**
    * Single instance through which all requests are made; its monitor guards the register and
    * unregister transitions.
    */
   VIA_FLUX;

   /**
    * Incremented when each request starts and decremented by each relay handler. The transition to
    * 1 registers and the return to 0 unregisters, each under this instance's lock so that the two
    * cannot interleave.
    */
   private AtomicInteger mCounter = new AtomicInteger();

   private static final String CREDENTIALS_URI = "https://auth.tourguide.example/facebook/credentials.php";
   private static final String LOGOUT_URI = "https://auth.tourguide.example/facebook/logout.php";
   private static final String LOGIN_URI = "https://auth.tourguide.example/facebook/login.php";
   private static final String POST_URI = "https://auth.tourguide.example/facebook/post.php";


   /**
    * Result of post(): SUCCESS only when the response parsed to true.
    */
   public static enum PostEvent implements Events.Event
   {
      SUCCESS,FAILURE;
   }

   /**
    * Posted on Events.MAIN when a credentials check finds this install logged in.
    */
   public static class ConnectedEvent implements Events.Event
   {
      public final int requestId;
      public ConnectedEvent(int requestId) { this.requestId = requestId; }
   }

   /**
    * Logout outcome: isDisconnected is true when the logout request succeeded and false when it
    * failed.
    */
   public static class DisconnectedEvent implements Events.Event
   {
      public final int requestId;
      public final boolean isDisconnected;
      public DisconnectedEvent(int requestId,boolean isDisconnected) { this.requestId = requestId; this.isDisconnected = isDisconnected; }
   }

   /**
    * Posted when a credentials check fails and the caller asked for credentials; carries back the
    * fragment given to checkCredentials.
    */
   public static class NeedCredentialEvent implements Events.Event
   {
      public final int requestId;
      public final Fragment fragment;
      public NeedCredentialEvent(int requestId,Fragment fragment) { this.requestId = requestId; this.fragment = fragment; }
   }

   /**
    * Posted when a credentials check fails and needCredentials was false.
    */
   public static class NotConnectedEvent implements Events.Event
   {
      public final int requestId;
      public NotConnectedEvent(int requestId)
      {
         this.requestId = requestId;
      }
   }

   public static class CancelEvent implements Events.Event
   {
      public final int requestId;
      public CancelEvent(int requestId)
      {
         this.requestId = requestId;
      }
   }

   /**
    * Private counterparts of the public events, consumed by the onEvent handlers below before
    * anything reaches Events.MAIN.
    */
   private static class RelayNeedCredentialEvent implements Events.Event
   {
      public final int requestId;
      public final Fragment fragment;
      public RelayNeedCredentialEvent(int requestId,Fragment fragment) { this.requestId = requestId; this.fragment = fragment; }
   }


   private static class RelayConnectedEvent implements Events.Event
   {
      public final int requestId;
      public RelayConnectedEvent(int requestId) { this.requestId = requestId; }
   }

   private static class RelayDisconnectedEvent implements Events.Event
   {
      public final int requestId;
      public final boolean isDisconnected;
      public RelayDisconnectedEvent(int requestId,boolean isDisconnected) { this.requestId = requestId; this.isDisconnected = isDisconnected; }
   }

   private static class RelayNotConnectedEvent implements Events.Event
   {
      public final int requestId;
      public RelayNotConnectedEvent(int requestId)
      {
         this.requestId = requestId;
      }
   }


   /**
    * Returns the request id at once; the answer arrives later as ConnectedEvent,
    * NeedCredentialEvent or NotConnectedEvent carrying that id.
    */
   public int checkCredentials(@NotNull final Context context,final boolean needCredentials,final Fragment fragment)
   {
      final int requestId = JSONRequests.RequestsId.nextRequestId();
      // Registering before the request is posted puts the relay handlers in place before any reply
      // exists.
      synchronized(this)
      {
         if(mCounter.incrementAndGet()==1)
            Events.DATA.register(this);
      }

      // No body is sent; the UUID in the query string identifies the install.
      NetworkRequests.NOT_CACHED.postJSON(CREDENTIALS_URI+"?uuid="+getUUID(context),null,null,null,null,new JSONParser<Void>()
      {
         @NotNull
         @Override
         public Void parse(@NotNull JSONObject json, int responseCode)
         {
            try
            {
               // is_logged is read as a string and compared without case, so "true", "Yes" and
               // "TRUE" all count as logged in.
               String isLogged = json.getString("is_logged");
               if(isLogged.equalsIgnoreCase("TRUE") || isLogged.equalsIgnoreCase("YES"))
                  return null;
            }
            catch(JSONException ignored)
            {
            }
            // Reached for any other value and for a missing is_logged key; the swallowed
            // JSONException makes both paths end in the same NoDataException.
            throw new NetworkRequests.NoDataException("No connected.");
         }
      },new Requests.EventCreator<Void>()
      {
         @NotNull
         @Override
         public Events.Event success(int requestId,@NotNull Void item)
         {
            return new RelayConnectedEvent(requestId);
         }

         @NotNull
         @Override
         public Events.Event failure(int requestId)
         {
            // Chooses the relay event from the needCredentials flag captured at call time.
            if(needCredentials)
               return new RelayNeedCredentialEvent(requestId,fragment);
            return new RelayNotConnectedEvent(requestId);
         }
      },requestId, false);
      return requestId;
   }


   public int logout(@NotNull Context context)
   {
      // Same counter and registration as checkCredentials; the outcome comes back as
      // DisconnectedEvent carrying the returned id.
      final int requestId = JSONRequests.RequestsId.nextRequestId();
      synchronized(this)
      {
         if(mCounter.incrementAndGet()==1)
            Events.DATA.register(this);
      }
      // Unlike the other requests, no JSON parser is passed here, and the relay event depends only
      // on success or failure.
      NetworkRequests.NOT_CACHED.postJSON(
            LOGOUT_URI+"?uuid="+getUUID(context),
            null,
            null,
            null,
            null,
            new Requests.EventCreator<Void>()
            {
               @NotNull
               @Override
               public Events.Event success(int requestId,@NotNull Void item)
               {
                  return new RelayDisconnectedEvent(requestId,true);
               }

               @NotNull
               @Override
               public Events.Event failure(int requestId)
               {
                  return new RelayDisconnectedEvent(requestId,false);
               }
            },
            requestId, true);
      return requestId;
   }

   @NotNull
   public String getLoginUri()
   {
      // Uses the application context from App.get(), so it needs no Context argument, and it
      // creates the UUID if none is stored yet.
      return NetworkRequests.resolve(LOGIN_URI)+"?uuid="+getUUID(App.get());
   }

   /**
    * Each relay handler keeps the same order: decrement under the lock, unregister on reaching
    * zero, then post the public event, so the post still happens after unregistering.
    */
   public void onEvent(@NotNull RelayConnectedEvent e)
   {
      synchronized(this)
      {
         if(mCounter.decrementAndGet()==0)
            Events.DATA.unregister(this);
      }
      Events.MAIN.post(new ConnectedEvent(e.requestId));
   }


   public void onEvent(@NotNull RelayNeedCredentialEvent e)
   {
      synchronized(this)
      {
         if(mCounter.decrementAndGet()==0)
            Events.DATA.unregister(this);
      }
      Events.MAIN.post(new NeedCredentialEvent(e.requestId,e.fragment));
   }

   public void onEvent(@NotNull RelayNotConnectedEvent e)
   {
      synchronized(this)
      {
         if(mCounter.decrementAndGet()==0)
            Events.DATA.unregister(this);
      }
      Events.MAIN.post(new NotConnectedEvent(e.requestId));
   }

   public void onEvent(@NotNull RelayDisconnectedEvent e)
   {
      synchronized(this)
      {
         if(mCounter.decrementAndGet()==0)
            Events.DATA.unregister(this);
      }
      Events.MAIN.post(new DisconnectedEvent(e.requestId,e.isDisconnected));
   }


   /**
    * Returns the stored install id, creating and saving a random UUID the first time; an empty
    * stored value counts as absent.
    */
   private String getUUID(@NotNull Context context)
   {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      String uuid = preferences.getString("UUID","");
      if(uuid.length()==0)
      {
         uuid = UUID.randomUUID().toString();
         // apply() writes to disk asynchronously, but the in-memory preferences already hold the
         // new value for the next call.
         preferences.edit().putString("UUID",uuid).apply();
      }
      return uuid;
   }

   /**
    * Returns no request id and uses id 0 for the request; the caller only hears PostEvent.SUCCESS
    * or FAILURE.
    */
   public void post(@NotNull Context context, @NotNull Sheet.Detailed sheet)
   {
      try
      {
         Online.JSONServer server = Online.DATA.mJSONServer;

         String link_url = App.Links.APP.getUrl();
         // Strips the query string from the first ? to the end, so "a/item?x=1" becomes "a/item".
         String item_url = server.idToUrl(sheet.getFullId()).replaceAll("[?].*$","");
         byte[] upload = null;
         // Hand-built multipart form body with four fields: version, link_url and path (both
         // URL-safe Base64), and action.
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         try
         {
            String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";
            String separator = "--"+boundary;
            stream.write(separator.getBytes());
            stream.write(("\nContent-Disposition: form-data;name=\"version\"\n\n" + Version.CURRENT.number + "\n").getBytes());
            stream.write(separator.getBytes());
            stream.write(("\nContent-Disposition: form-data;name=\"link_url\"\n\n" + B64.URL_SAFE.encode(link_url) + "\n").getBytes());
            stream.write(separator.getBytes());
            stream.write(("\nContent-Disposition: form-data;name=\"path\"\n\n" + B64.URL_SAFE.encode(item_url) + "\n").getBytes());
            stream.write(separator.getBytes());
            stream.write(("\nContent-Disposition: form-data;name=\"action\"\n\n" + "postSheet" + "\n").getBytes());
            // The closing separator gets a trailing -- to end the body.
            stream.write((separator+"--").getBytes());
         }
         catch(IOException e)
         {
            // Writes go to memory, so an IOException is only rethrown unchecked.
            throw new RuntimeException(e);
         }
         finally
         {
            try { stream.close(); } catch(IOException ignored) {}
         }
         // toByteArray still works after close, since closing a ByteArrayOutputStream has no
         // effect.
         upload = stream.toByteArray();

         // The boundary passed here must match the one written into the body above.
         NetworkRequests.NOT_CACHED.postJSON(
               POST_URI + "?uuid=" + getUUID(context),
               upload,
               "~~~B*O*U*N*D*A*R*Y*~~~~",
               null,
               null,
               new JSONParser<Object>()
               {
                  @NotNull
                  @Override
                  public Object parse(@NotNull JSONObject json, int responseCode)
                  {
                     // Defaults to true: a response without is_posted counts as posted, and so
                     // does one whose is_posted cannot be read as a boolean.
                     Object item = true;
                     if(json.has("is_posted"))
                        try
                        {
                           boolean isPosted = json.getBoolean("is_posted");
                           // When posting failed, any fb_return text is logged under the tag
                           // shown.
                           if(json.has("fb_return") && !isPosted)
                              Log.e("Facebook", json.getString("fb_return"));
                           item = isPosted;
                        }
                        catch(JSONException e)
                        {
                           e.printStackTrace();
                        }
                     return item;
                  }
               },
               new Requests.EventCreator<Object>()
               {
                  @NotNull
                  @Override
                  public Events.Event success(int requestId,@NotNull Object item)
                  {
                     // Unboxes the Boolean the parser returned.
                     return (boolean)item? PostEvent.SUCCESS : PostEvent.FAILURE;
                  }

                  @NotNull
                  @Override
                  public Events.Event failure(int requestId)
                  {
                     return PostEvent.FAILURE;
                  }
               },
               0,false);
      }
      catch(Exception e)
      {
         // Any failure while preparing the request, such as from idToUrl, reaches the caller as an
         // unchecked exception.
         throw new RuntimeException(e);
      }
   }
}
