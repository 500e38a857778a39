/*
 * Plain data holder for one invoice. The constructor copies all seventeen values into public
 * fields in parameter order, with no validation or parsing, so dates and other columns stay as the
 * caller's strings.
 */
package app.model;

/**
 * One invoice_info row: an invoice and the order it belongs to.
 */
public class Bill {
    public String invoiceToken, orderToken, invoiceNo, senderTel, receiverTel;
    public double amount;
    public String invoiceDate, dueDate, paidDate, description;
    public int invoiceStatus;
    /**
     * profile, detail, tags and payments are held as raw strings, and this class never parses
     * them.
     */
    public String profile, format, detail, tags, payments, paymentUrl;

    /**
     * amount and invoiceStatus are the only non-string arguments, so two misplaced string
     * arguments still compile without any error.
     */
    public Bill(String invoiceToken, String orderToken, String invoiceNo, String senderTel, String receiverTel, double amount, String invoiceDate, String dueDate, String paidDate, String description, int invoiceStatus, String profile, String format, String detail, String tags, String payments, String paymentUrl) {
        this.invoiceToken = invoiceToken;
        this.orderToken = orderToken;
        this.invoiceNo = invoiceNo;
        this.senderTel = senderTel;
        this.receiverTel = receiverTel;
        this.amount = amount;
        this.invoiceDate = invoiceDate;
        this.dueDate = dueDate;
        this.paidDate = paidDate;
        this.description = description;
        this.invoiceStatus = invoiceStatus;
        this.profile = profile;
        this.format = format;
        this.detail = detail;
        this.tags = tags;
        this.payments = payments;
        this.paymentUrl = paymentUrl;
    }
}
