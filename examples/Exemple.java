/*
 * Runs a never-ending page loop. Each pass waits in beginPage for a request, writes an HTML page
 * showing the requested path and any received form values, then sends it with endPage. README.md
 * is registered with allowDownload before the loop, so a request for it is answered by Navigator
 * and never reaches the page code.
 */
import navigator.Navigator;

/** Exemple d'utilisation de Navigator : deux formulaires, les valeurs reçues et un téléchargement. */
public class Exemple
{
    public static void main(String[] args) {
        Navigator nav = new Navigator();
        nav.allowDownload("README.md");
        while (true) {
            nav.beginPage();
            nav.println("<!DOCTYPE html><html><head><title>Exemple</title></head><body>");
            nav.println("<h1>Exemple Navigator</h1>");
            nav.println("<p>Chemin demandé : " + nav.getPath() + "</p>");
            // Each value is printed only when its key is present. A request from the GET form
            // carries "nom" and one from the POST form carries "message", so a single page usually
            // shows at most one of them.
            if (nav.containsKey("nom")) nav.println("<p>Nom reçu (GET) : " + nav.get("nom") + "</p>");
            if (nav.containsKey("message")) nav.println("<p>Message reçu (POST) : " + nav.get("message") + "</p>");
            nav.println("<form method=\"get\" action=\"/get\">Nom : <input name=\"nom\"> <button>Envoyer en GET</button></form>");
            nav.println("<form method=\"post\" action=\"/post\">Message : <input name=\"message\"> <button>Envoyer en POST</button></form>");
            nav.println("<p><a href=\"/README.md\">Télécharger README.md</a></p>");
            nav.println("</body></html>");
            nav.endPage();
        }
    }
}
