package app.model;

/**
 * Flags choosing which sections a printout includes. title holds printTitle.
 */
public class PrintOptions {
    public String title;
    public boolean showName;
    public boolean showAddress;
    public boolean showPhone;
    public boolean showEmail;
    public boolean showTax;
    public boolean showLogo;
    public PrintOptions(String printTitle, boolean showName, boolean showAddress, boolean showPhone, boolean showEmail, boolean showTax, boolean showLogo){
        this.title = printTitle;
        this.showName = showName;
        this.showAddress = showAddress;
        this.showPhone = showPhone;
        this.showEmail = showEmail;
        this.showTax = showTax;
        this.showLogo = showLogo;
    }
}
