/*
 * Runs under the test runner. It parses each request from the intents property into an explicit
 * Intent, starts it through ServiceHost, and waits until broadcasts stop. It then prints the
 * collected broadcasts and clears them for the next request.
 */
package sawt.safeer.elbolbol;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's services in their host, Robolectric, and prints every local broadcast that the
 * app sends. Not part of the test run; started as
 * {@code mvn -q test -Dtest=AppHost -Dintents="..."}, where intents holds requests separated by
 * ';', each as {@code am startservice} would take it: the service's class, the action, then
 * extras as full-name=value. true and false give a boolean, a whole number a long, and
 * {@code @array/name} the resource id. Each request runs until the app has been quiet for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    @Test
    public void run() throws Exception
    {
        ServiceHost host=new ServiceHost();
        for (String request : System.getProperty("intents", "").split(";"))
        {
            String[] words=request.trim().split("\\s+");
            // An empty property or a trailing ; splits into an empty word, which is skipped.
            if (words[0].isEmpty())
            {
                continue;
            }

            // A name without a dot gets the app package, e.g. FileDownloader becomes
            // sawt.safeer.elbolbol.FileDownloader. The action is null when only the service is
            // given.
            String service=words[0].contains(".") ? words[0] : "sawt.safeer.elbolbol."+words[0];
            Intent intent=new Intent(words.length>1 ? words[1] : null).setClassName(host.app, service);
            for (int i=2; i<words.length; i++)
            {
                // Splits at the first =, so a value may itself contain =, but every extra word
                // must contain one. Values cannot contain spaces, since words are split on
                // whitespace.
                String key=words[i].substring(0, words[i].indexOf('='));
                String value=words[i].substring(words[i].indexOf('=')+1);
                // The checks run in order: exactly true or false in lowercase, then whole numbers
                // such as -12 as a long, then @ names looked up as resource ids (0 when unknown),
                // and anything else as a string.
                if (value.equals("true") || value.equals("false"))
                {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                }
                else if (value.matches("-?\\d+"))
                {
                    intent.putExtra(key, Long.parseLong(value));
                }
                else if (value.startsWith("@"))
                {
                    intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(1), null, host.app.getPackageName()));
                }
                else
                {
                    intent.putExtra(key, value);
                }
            }

            System.out.println("> "+request.trim());
            // Reset here so the quiet second counts from the start. The condition turns true once
            // more than 1000 ms have passed since lastBroadcastTime.
            host.lastBroadcastTime=System.currentTimeMillis();
            host.start(intent);
            host.run(() -> System.currentTimeMillis()-host.lastBroadcastTime>1000);
            for (Intent broadcast : host.broadcasts)
            {
                StringBuilder line=new StringBuilder(broadcast.getAction());
                Bundle extras=broadcast.getExtras();
                for (String key : extras.keySet())
                {
                    line.append("\n    ").append(key).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
            // Cleared so the next request prints only its own broadcasts.
            host.broadcasts.clear();
        }
        host.close();
    }
}
