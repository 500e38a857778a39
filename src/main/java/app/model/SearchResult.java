package app.model;

/**
 * Flags choosing which sections a printout includes. title holds printTitle.
 */
public class SearchResult {
    public String title;
    public boolean showName;
    public boolean showAddress;
    public boolean showPhone;
    public boolean showEmail;
    public boolean showTax;
    public boolean showLogo;
    public SearchResult(String printTitle, boolean showName, boolean showAddress, boolean showPhone, boolean showEmail, boolean showTax, boolean showLogo){
        this.title = printTitle;
        this.showName = showName;
        this.showAddress = showAddress;
        this.showPhone = showPhone;
        this.showEmail = showEmail;
        this.showTax = showTax;
        this.showLogo = showLogo;
    }
}
