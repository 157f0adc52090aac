/*
 * Builds a PDF form element from an &lt;input&gt; tag while the constructor runs, and only the
 * "signature" type produces one. That type loads a key store from the URL in the keystore
 * attribute and wraps the alias, key password and handler code in a FormSignature. It takes the
 * signer name from the signer attribute or from the certificate's CN. Layout treats the field as
 * one block that cannot be split. draw later registers the element in the document's PDF form
 * under the name attribute.
 */
package org.galteza.report;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import org.galteza.pdf.FormElement;
import org.galteza.pdf.FormSignature;
import org.xml.sax.SAXException;

/**
 * Implements an &lt;input&gt; tag.
 * 
 */
class Input extends AbstractBlock {

  /**
   * Stays null if the type is not "signature" or the signature could not be built, so draw adds
   * nothing.
   */
  FormElement formElement;

  public Input(Map atts) throws SAXException {
    super(atts);
    if (getStringAttribute(Atts.TYPE) == null || getStringAttribute(Atts.TYPE).length() == 0) {
      document.error("Missing \"type\" attribute in <" + getTag() + ">");
    }
    if (getStringAttribute(Atts.NAME) == null || getStringAttribute(Atts.NAME).length() == 0) {
      document.error("Missing \"name\" attribute in <" + getTag() + ">");
    }
    if (getStringAttribute(Atts.TYPE).equalsIgnoreCase("signature")) {
      String keystore = getStringAttribute(Atts.KEYSTORE);
      String storepass = getStringAttribute(Atts.PASSWORD);
      String keypass = getStringAttribute(Atts.KEYPASSWORD);
      String alias = getStringAttribute(Atts.ALIAS);
      // signature handler: 1 for verisign, 0 for selfsign
      int handler;
      // Matching ignores case: "verisign" gives 1 and "selfsign" gives 0; any other value,
      // including none, gives -1 and reports an error.
      if ("verisign".equalsIgnoreCase(getStringAttribute(Atts.HANDLER)))
        handler = 1;
      else if ("selfsign".equalsIgnoreCase(getStringAttribute(Atts.HANDLER)))
        handler = 0;
      else {
        handler = -1;
        document.error("<" + getTag() + " type=\"signature\"> unknown or missing \"handler\" attribute \"" + getStringAttribute(Atts.HANDLER) + "\"");
      }
      // The store type defaults to JKS; text after the first hyphen names the provider, but a
      // leading hyphen (index 0) causes no split.
      String type = getStringAttribute(Atts.KEYSTORETYPE);
      if (type == null)
        type = "JKS";
      String provider = null;
      if (type.indexOf("-") > 0) {
        provider = type.substring(type.indexOf("-")+1);
        type = type.substring(0, type.indexOf("-"));
      }
      // The key password falls back to the store password when none is given.
      if (keypass == null)
        keypass = storepass;
      if (keystore == null || alias == null)
        document.error("<" + getTag() + " type=\"signature\"> missing mandatory keystore or alias attribute");
      InputStream is = null;
      try {
        is = toURL(getStringAttribute(Atts.KEYSTORE)).openStream();
        KeyStore ks;
        if (provider == null) 
          ks = KeyStore.getInstance(type);
        else
          ks = KeyStore.getInstance(type, provider);
        // A null store password loads the store without a password.
        ks.load(is,storepass == null ? null : storepass.toCharArray());
        formElement = new FormSignature(ks, alias, keypass == null ? null : keypass.toCharArray(),handler);
        if (getStringAttribute(Atts.SIGNER) != null) {
          ((FormSignature)formElement).setName(getStringAttribute(Atts.SIGNER));
        } else {
          // Without a signer attribute, the name is the CN field of the first certificate in the
          // chain.
          String name = FormSignature.getSubjectField(((FormSignature)formElement).getCertificates()[0],"CN");
          ((FormSignature)formElement).setName(name);
        }
        ((FormSignature)formElement).setReason(getStringAttribute(Atts.REASON));
        ((FormSignature)formElement).setLocation(getStringAttribute(Atts.LOCATION));
      } catch (SAXException e) {
        // A SAXException is rethrown unchanged; other failures only warn and leave formElement
        // null.
        throw e;
      } catch (Exception e) {
        document.warning("Can't create signature \"" + getStringAttribute(Atts.NAME) + "\"", e);
      } finally {
        // The stream is closed on every path, and a failure to close it is ignored.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }
    } else {
      document.warning("Unknown <" + getTag() + "> type \"" + getStringAttribute(Atts.TYPE) + "\": Skipping element");
    }
  }

  public void addKid(Node kid) throws SAXException {
    document.warning("<" + getTag() + "> can't have kids: <" + kid.getTag() + "> ignored");
  }

  /**
   * Minimum and optimal widths both equal the width computed by setWidth.
   */
  public float getMCW(float mw) throws SAXException {
    return setWidth(mw);
  }

  public float getOCW(float mw) throws SAXException {
    return setWidth(mw);
  }

  public AbstractBlock split(float maxheight) {
    return this;
  }
  
  public float setWidth(float mw) throws SAXException {

    if (debug)
      debugLog("in Input.setWidth maxwidth=" + mw);

    // setEdges must run first so that edgew returns this block's edge widths.
    setEdges(mw);
    w = getNumAttribute(Atts.HEIGHT);
    w += edgew();
  
    if (debug)
      debugLog("out Input.setWidth: w=" + w + " h=" + h);
    return w;
  }

  void draw() throws SAXException {
    if (debug) {
      debugLog("in Input.draw()");
    }
    // The element joins the PDF form only when the block is drawn.
    if (formElement != null) {
      document.getPDF().getForm().addElement(getStringAttribute(Atts.NAME),formElement);
    } 
    if (debug) {
      debugLog("out Input.draw()");
    }
  }
}
