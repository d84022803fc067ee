/*
 * Runs shutdown on its own thread: destroyApp, Iasdk.exit, then notifyDestroyed; any error is only
 * printed.
 */
package unnamed;

import iasdk.Iasdk;

final class ExitThread extends Thread
{
	public final void run()
	{
        try{
            GameMain.midlet.destroyApp(true);
            Iasdk.exit();

            GameMain.midlet.notifyDestroyed();
            }
            catch(Throwable  e){System.out.println("ERROR");}
	}
}
