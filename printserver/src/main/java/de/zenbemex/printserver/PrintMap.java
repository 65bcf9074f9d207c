/*
 * Prints the entries of a map from File to Property in one pass when the thread runs. For each
 * entry, print loads the named file (loadPdf parses a PDF with PDFBox, loadZPL only checks that it
 * exists), picks a print path from the extension and the Zebra, emulate and copies flags, and
 * writes an error property file on failure. The fields pdffile and m_pdDocument carry the current
 * entry from load to the print method and to print's cleanup, so loading must come first and
 * entries run one after another.
 */
package de.zenbemex.printserver;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class PrintMap extends Thread {

    private File pdffile = null;
    /**
     * Set false by JobCompleteMonitor when any job reports completion; it is static, so it is
     * shared by all instances.
     */
    private static boolean jobRunning = true;

 
    /**
     * Document for the current entry, set by loadPdf; printPdfToZebra and printPdfEmulate print it
     * and close it, and print's cleanup closes it too.
     */
    PDDocument m_pdDocument = null;
 
    private final Map<File, Property> m_propertyMap;
    
    /**
     * The reference is stored as is, so removals made in print change the caller's map.
     */
    public  PrintMap(Map<File, Property> propertyMap) {
    	m_propertyMap = propertyMap;
    	
    }

    /**
     * Submits one separate job per copy and returns false if any copy failed.
     */
    public boolean printPdfNotEmulate(Property property, int copies) {

    	boolean status=true;
    	
    	// With copies 3, three single-copy jobs are sent; because the call comes before && status,
    	// every job is still sent after an earlier one fails.
    	for (int i=0;i<copies;i++) {
    		System.out.println("IM NICHT EMULIERT");
    		status = printPdfNotEmulate(property) && status;
    	}
		return status;
    }

    
    private boolean printPdfToZebra(Property property) {
  	    	
    	boolean status = true;
    	PrinterJob printerJob = null;
    	try {
			
    		printerJob = PrinterJob.getPrinterJob();
		    PrintRequestAttributeSet aset     = new HashPrintRequestAttributeSet();
		
		    // Renders m_pdDocument, so loadPdf must have run for this property.
		    printerJob.setPageable(new PDFPageable(m_pdDocument));
		    printerJob.setPrintService(findPrintService(property.getPrintername()));
		    // Spool name padded with spaces to 10 characters, then the job number: spool "ABC" and
		    // job 42 give "ABC       42"; longer spool names are not cut.
		    printerJob.setJobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer());
		    // Copies are set only above 1; otherwise the job keeps its default.
		    if (property.getCopies() >1) {
		    	printerJob.setCopies(property.getCopies());  
		    	System.out.println("Kopien: "+property.getCopies());  
		    }

		    printerJob.print(aset);
	    	
    	}
    	catch (Exception e) {
    		status = false;
    		e.printStackTrace();
    	} 
 	    finally {
 	        if (m_pdDocument != null) {
 	            try {
 	            	m_pdDocument.close();
 	            } catch (Exception e) {
 	            	
 	            }
 	        }
 	    }
    	
    	return status;
    }
    
    public boolean printZPLToZebra(Property property) {

        boolean status = true;
        InputStream fileInputStream = null;
        try {
     
        	PrintRequestAttributeSet aset     = new HashPrintRequestAttributeSet();
          
            // The file named by getPdfname is read raw here and not through m_pdDocument.
            fileInputStream = Files.newInputStream(Paths.get(property.getPdfname()));
            
            PrintService service = findPrintService(property.getPrintername());
            // AUTOSENSE leaves detection of the data format to the print service.
            DocFlavor psInFormat = DocFlavor.INPUT_STREAM.AUTOSENSE;
            Doc pdfDoc = new SimpleDoc(fileInputStream, psInFormat, null);

            aset.add(new JobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer(), null));
            
            // If no printer matched, service is null; the NullPointerException here is caught and
            // gives false.
            DocPrintJob printJob = service.createPrintJob();
			
            printJob.addPrintJobListener(new JobCompleteMonitor());
            printJob.print(pdfDoc, aset);
       
        } catch (Exception e) {
            status = false;
        } finally {
    		try {
    			// If opening the file failed, the stream is null; close then throws, which is
    			// caught and makes the method return false.
    			fileInputStream.close();
    		} catch (Exception io) {
    			return false;
    		}
        }
        return status;
    }
    
    /**
     * Sends the file's bytes as one job, in the same way as printZPLToZebra; the loaded PDDocument
     * is not used, and the overload adds copies by repeating this call.
     */
    public boolean printPdfNotEmulate(Property property) {

        boolean status = true;
        InputStream fileInputStream = null;
        try {
     
          
            fileInputStream = Files.newInputStream(Paths.get(property.getPdfname()));
    
            PrintRequestAttributeSet aset     = new HashPrintRequestAttributeSet();
            
            PrintService service = findPrintService(property.getPrintername());
            DocFlavor psInFormat = DocFlavor.INPUT_STREAM.AUTOSENSE; 
            Doc pdfDoc = new SimpleDoc(fileInputStream, psInFormat, null);

 
            DocPrintJob printJob = service.createPrintJob();
			
            printJob.addPrintJobListener(new JobCompleteMonitor());
             
            aset.add(new JobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer(), null));   
            printJob.print(pdfDoc, aset);
    
        } catch (Exception e) {
            status = false;
        } finally {
        	try {
    			fileInputStream.close();
    		} catch (IOException io) {
    			return false;
    		}
        }
        return status;
    }
    
    /**
     * Handles only completion; failure and cancel events reach the adapter's empty methods.
     */
    private static class JobCompleteMonitor extends PrintJobAdapter {   
        @Override
        public void printJobCompleted(PrintJobEvent jobEvent) {
          System.out.println("Job completed");
          jobRunning = false;
        }
    }
    
    
    /**
     * After the loop, the collected entries are removed only if delete is still true.
     */
    public void print() {
   	 

    	boolean status;

    	// entries are only removed from the map if no job of this pass failed
    	boolean delete = true;
    	FileOutputStream fileOutputStream = null;

    	// Removals are collected and applied after the loop, since removing from the map while
    	// iterating its key set would throw ConcurrentModificationException in the standard maps.
    	ArrayList<File> removeFile = new ArrayList<File>();

   	    for (File elem : m_propertyMap.keySet()) {
   	    	 System.out.println("ELEM" + elem);
   	    	 
   	    	 Property property = m_propertyMap.get(elem);
   	   	   	 status=true;
   	   	   	 // The check is case-sensitive, so a name ending in ".ZPL" goes down the PDF path.
   	   	   	 if (!property.getPdfname().endsWith(".zpl")) {
   	   	   		 status = loadPdf(property.getPdfname());
   	   	   	 }
   	   	   	 else {
   	   	   		 status = loadZPL(property.getPdfname());
   	   	   	 }
    	 try {
	   	   	 // A false status here means the file is missing or could not be parsed, which leads
	   	   	 // to a DOKUMENT error.
	   	   	 if (status) {
			   	   		try {
			   	   			
			   	   			// .zpl files go raw to printZPLToZebra. Other files with the Zebra
			   	   			// flag set, or with emulate set, are rendered from m_pdDocument, and
			   	   			// the rest send the file bytes, once per copy when copies exceed 1.
			   	   			if (!property.getPdfname().endsWith(".zpl")) {
			   	   				if (property.getZebraPrinter()) {
			   	   					status = printPdfToZebra(property);
			   	   				}
			   	   				else {
				   	    			if (property.getPdfemulate()) {
				   	    				status = printPdfEmulate(property);
				   	    			}  
				   	    			else {	
				   	    				if (property.getCopies() >1) {
						    				status = printPdfNotEmulate(property, property.getCopies());
						    			}
				   	    				else {
				   	    					status = printPdfNotEmulate(property);
				   	    				}
				   	    			}
			   	   				}
			   	   			}
			   	   			else {
			   	   				status = printZPLToZebra(property);	
			   	   			}
			   	   			// A false return is a printer error too.
			   	   			if (!status) createErrorProperty(ErrorCodes.PRINTER.getValue(), elem);
			   	   			
			   	   		} catch (Exception e) {
			   	   			// A thrown exception writes a PRINTER error as well, and the entry stays in
			   	   			// the map.
			   	   			delete = false;
			   	   		    // status still holds the load result at this point, so the finally
			   	   		    // below can queue this entry for removal, but delete false blocks
			   	   		    // every removal of the pass.
			   	   		    createErrorProperty(ErrorCodes.PRINTER.getValue(), elem);
		   	        	}
	   	 } 
	   	 else {
	   		    delete = false;
	   			createErrorProperty(ErrorCodes.DOKUMENT.getValue(), elem);
	   		}
    	 }
    	 finally {
	   	  		// Queues the entry whenever status is true, including after a caught exception.
	   	  		if (status) {
	   	  			System.out.println("Success: "+elem);
	   	  			removeFile.add(elem);
	   	  		}
	   	  		if(fileOutputStream!=null) {
	   	   	   		try {
	   	   	   			fileOutputStream.close();
	   	   	   		} catch (IOException e) {
	   	   	   			e.printStackTrace();
	   	   	   		}
	   	  		}
	   	  		// The print file is deleted whether printing succeeded or failed; if closing the
	   	  		// document throws, the delete is skipped and the file stays.
	   	  		if (m_pdDocument != null) {
	   	   			try {
	   	   				m_pdDocument.close();
	   	   				pdffile.delete();
	   	   				pdffile=null;
	   	   			} catch (IOException e) {
	   	   			}
	   	  		}
	   	  		else {
	   	  			try {
	   	  				pdffile.delete();
	   	  				pdffile=null;
	   	  			} catch (Exception e) {
	   	  			}
	   	  		}	  
    	   	}	
    	 
  	}
   	    
    // One missing document or caught exception keeps every entry in the map, including those that
    // printed: if entry A printed and B was missing, both stay.
    if (delete) {
   	    	for (File elem : removeFile) {
   	    		m_propertyMap.remove(elem);
   	    	}
    	}	
    	
   	}
   
  
    /**
     * Same steps as printPdfToZebra, except that a failure returns false straight from the catch
     * and prints no stack trace.
     */
    private boolean printPdfEmulate(Property property) {
    	
    	boolean status = true;
    	PrinterJob printerJob = null;
    	try {
			System.out.println("EMULIERT");
    		printerJob = PrinterJob.getPrinterJob();
		    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		
		    printerJob.setPageable(new PDFPageable(m_pdDocument));
		    printerJob.setPrintService(findPrintService(property.getPrintername()));
		    printerJob.setJobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer());
		    if (property.getCopies() >1) {
		    	printerJob.setCopies(property.getCopies());  
		    	System.out.println("Kopien: "+property.getCopies());  
		    }
		    printerJob.print(aset);
	    	
    	}	
    	catch (Exception e) {
    		return false;
    	} 
 	    finally {
 	        if (m_pdDocument != null) {
 	            try {
 	            	m_pdDocument.close();
 	            } catch (Exception e) {
 	            	
 	            }
 	        }
 	    }
    	
    	return status;
    }
    	
 	/**
 	 * pdffile is set before the existence check, so print's cleanup always has a path to delete;
 	 * true only when the file exists and PDFBox parses it.
 	 */
 	public boolean loadPdf(String pdfFileName) {

        boolean status = false;
        try {
        	pdffile = new File(pdfFileName);
        	if (pdffile.exists()) {
        		m_pdDocument = PDDocument.load(pdffile);
        		status = true;
        	}	
        } catch (IOException e) {
            status = false;
        }
        return status;
    }

	
 	/**
 	 * Only checks that the file exists; printZPLToZebra reads the bytes later, and m_pdDocument is
 	 * left as it was.
 	 */
 	public boolean loadZPL(String zplName) {

        boolean status = false;
        try {
        	pdffile = new File(zplName);
        	if (pdffile.exists()) {
         		status = true;
        	}	
        } catch (Exception e) {
            status = false;
        }
        return status;
    }
 	
    /**
     * Repeats fillWith (totalLength minus text length) times, on the left when isRight and on the
     * right otherwise, e.g. ("ab", 5, "-", true) gives "---ab". Text at or above totalLength comes
     * back unchanged, null counts as empty, and a fill longer than one character can overshoot
     * totalLength.
     */
    public static String fillString(Object data, int totalLength, String fillWith, boolean isRight) {

        StringBuffer stringFueller = new StringBuffer();

        if (data == null) data = "";

        for (int i = 0; i < totalLength - data.toString().length(); i++) {
            stringFueller.append(fillWith);
        }

        return isRight ? stringFueller.toString() + data : data + stringFueller.toString();
    }
    
    /**
     * Matches the trimmed service name exactly and case-sensitively against the untrimmed
     * requested name; the first match wins and null means no match.
     */
    private PrintService findPrintService(String printerName) {
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printService : printServices) {
 
            if (printService.getName().trim().equals(printerName)) {
                return printService;
            }
        }
        return null;
    }
    
    /**
     * Writes the job's properties plus STATUS under the same file name into the error folder. A
     * key the job lacks is written empty.
     */
    private void createErrorProperty(String status, File file) {

		FileOutputStream fileOutputStream = null;

		Properties props = new Properties();		

		System.out.println(status +", FILE : " + file);
		try {
			props.setProperty("STATUS", status);
			// The file must still be a key in the map; otherwise this throws NullPointerException,
			// which is caught below, and no error file is written.
			props.setProperty("PRINTERNAME", Objects.toString(m_propertyMap.get(file).getPrintername(), ""));
			props.setProperty("JOBNUMMER", Objects.toString(m_propertyMap.get(file).getJobnummer(), ""));
			// These four values have no null guard; setProperty rejects null and toString on null
			// throws, and either one stops the write.
			props.setProperty("PDFNAME", m_propertyMap.get(file).getPdfname());
			props.setProperty("SPOOLNAME", Objects.toString(m_propertyMap.get(file).getSpoolname(), ""));
			props.setProperty("PDFEMULATE", m_propertyMap.get(file).getPdfemulate().toString());
			props.setProperty("COPIES", m_propertyMap.get(file).getCopies().toString());
			props.setProperty("ZEBRAPRINT", m_propertyMap.get(file).getZebraPrinter().toString());

			// The folder and name are joined with the platform's separator.
			fileOutputStream = new FileOutputStream(Parameters.getErrorFolder() + File.separator + file.getName());

			// store writes a date comment line, then the pairs in Properties text format; the null
			// argument only leaves out a header comment.
			props.store(fileOutputStream, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
		finally {
			try {
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
    
    @Override
	public void run() {

		try {
    	 // Exceptions from print are only printed, so the thread ends after one pass in every
    	 // case.
    	 print();
		}	catch (Exception e) {
			e.printStackTrace();

		}
	}
}
