/*
 * Reads a .moni text file of space-separated numeric lines through its own byte buffer and passes
 * each line's values out through public fields. The first six values go to time, rate,
 * temperature, pressure, voltage (stored halved) and current, and nFound counts how many values
 * the line held. parseNextLine keeps its partial-number state when it runs out of data, so a
 * growing file can be polled and a line split by end of file is finished on a later call.
 * skipToTime, called before parsing, reads ahead block by block, checking the time of the last
 * full line in each block. refillBuffer keeps the last 50 bytes of each block so that lastLine and
 * the backward scans can see a line that crosses blocks.
 */
package icecube.display;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class MultimonBufferedParser{
    /**
     * Counts values on the current line, including any past the sixth, which are counted but not
     * stored. It is reset only when a new line starts, so after a false return it holds the values
     * read so far.
     */
    public int nFound;
    public double time;
    public double rate;
    public double temperature;
    public double pressure;
    public double voltage;
    public double current;

    private static final int BUFSIZE=10000;

    private File moniFile;
    private BufferedInputStream in;
    private byte[] buffer=new byte[BUFSIZE];
    /**
     * nBuffer is the number of valid bytes in buffer and bufPosition the next byte to read;
     * refillBuffer shifts both.
     */
    private int nBuffer=0;
    private int bufPosition=0;

    /**
     *  Flag to indicate it we have an unprocessed line.  This is
     *  needed if the multimon file is repeatedly called with a
     *  parser.
     */
    private boolean lineComplete=true;
    /**
     * These hold the number being parsed when parseNextLine reached end of data, so the next call
     * can resume it.
     */
    private boolean savedDigitsFound=false;
    private boolean savedDotFound=false;
    private boolean savedMinusFound=false;
    private int savedNAfterDecimal=0;
    private double savedResult=0.0;
    
    public MultimonBufferedParser(File moniFile) throws IOException{
        this.moniFile=moniFile;
        this.in=new BufferedInputStream(new FileInputStream(moniFile));
    }


    /**
     * Returns true when a '\n' ends a line, with its values in the public fields. Returns false
     * when the data ends mid-line, leaving lineComplete false. An empty line returns true with
     * nFound 0, and runs of spaces are skipped. Any byte other than a digit, '.', '-', ' ' or '\n'
     * (for example '\r') throws NumberFormatException carrying the line read so far.
     */
    public boolean parseNextLine()
        throws NumberFormatException,IOException
    {
        boolean digitsFound=false;
        boolean dotFound=false;
        boolean minusFound=false;
        int nAfterDecimal=0;
        int result=0;          // Integer part, used until it gets too large or a decimal digit appears

        boolean resultIsDouble=false;
        double doubleResult=0.0;

        // Position and count are worked on as locals and written back to the fields around each
        // refillBuffer call, because that method reads and changes the fields.
        int bufPosition=this.bufPosition;
        int nBuffer=this.nBuffer;
        
        if(lineComplete){
            nFound=0;
            lineComplete=false;
        }else{
            digitsFound=savedDigitsFound;
            dotFound=savedDotFound;
            minusFound=savedMinusFound;
            nAfterDecimal=savedNAfterDecimal;
            // A resumed value is always handled as a double, so later integer digits go through
            // doubleResult*10 and fraction digits add to it. nFound is not reset, so the values
            // already stored are kept.
            resultIsDouble=true;
            doubleResult=savedResult;
        }
        
        while(true){
            if(bufPosition>=nBuffer){
                this.bufPosition=bufPosition;
                try{
                    refillBuffer();
                }catch(EOFException e){
                    savedDigitsFound=digitsFound;
                    savedDotFound=dotFound;
                    savedMinusFound=minusFound;
                    savedNAfterDecimal=nAfterDecimal;
                    // The state is saved and false returned. A call made after the file grows
                    // continues mid-number, so "1203" split as "12" and then "03" still yields
                    // 1203.
                    if(!resultIsDouble) doubleResult=result;
                    savedResult=doubleResult;
                    this.bufPosition=bufPosition;
                    return false;
                }
                bufPosition=this.bufPosition;
                nBuffer=this.nBuffer;
            }
            byte b=buffer[bufPosition++];
            if(b>=48 && b<=57){                                 // If decimal digit
                digitsFound=true;
                if(dotFound){
                    nAfterDecimal++;
                    if(resultIsDouble){
                        // At most three fractional digits are accepted. For example, 12.345 is
                        // built as 12 + 0.3 + 0.04 + 0.005, and a fourth digit throws.
                        if(nAfterDecimal==1){
                            doubleResult+=((b-48)*0.1);
                        }else if(nAfterDecimal==2){
                            doubleResult+=((b-48)*0.01);
                        }else if(nAfterDecimal==3){
                            doubleResult+=((b-48)*0.001);
                        }else{
                            throw new NumberFormatException(lastLine(bufPosition));
                        }
                    }else{
                        resultIsDouble=true;
                        if(nAfterDecimal==1){
                            doubleResult=result+((b-48)*0.1);
                        }else if(nAfterDecimal==2){
                            doubleResult=result+((b-48)*0.01);
                        }else if(nAfterDecimal==3){
                            doubleResult=result+((b-48)*0.001);
                        }else{
                            throw new NumberFormatException(lastLine(bufPosition));
                        }
                    }
                }else if(resultIsDouble){
                    doubleResult=doubleResult*10.0+(b-48);
                }else if(result>214748363){
                    doubleResult=result*10.0+(b-48);
                    resultIsDouble=true;
                }else{
                    result=result*10+(b-48);
                }
            }else if(b=='.'){
                // A second '.' in one value throws.
                if(dotFound){
                    throw new NumberFormatException(lastLine(bufPosition));
                }else{
                    dotFound=true;
                }
            }else if(b==' ' || b=='\n'){                        // If end value
                if(digitsFound){
                    if(!resultIsDouble) doubleResult=result;
                    if(minusFound) doubleResult=-doubleResult;
                    // Values past the sixth only advance nFound. Voltage is stored halved, and
                    // main undoes this by doubling it.
                    switch(nFound++){
                    case 0: time=doubleResult; break;
                    case 1: rate=doubleResult; break;
                    case 2: temperature=doubleResult; break;
                    case 3: pressure=doubleResult; break;
                    case 4: voltage=doubleResult/2.0; break;
                    case 5: current=doubleResult; break;
                    }
                    // Only a space resets the number state. After '\n' the method returns, and the
                    // next call starts from fresh locals because lineComplete is set.
                    if(b==' '){
                        digitsFound=false;
                        dotFound=false;
                        minusFound=false;
                        nAfterDecimal=0;
                        doubleResult=0.0;
                        result=0;
                        resultIsDouble=false;
                    }
                }else if(dotFound || minusFound){
                    throw new NumberFormatException(lastLine(bufPosition));
                }else if(b==' '){
                    continue;
                }
                if(b=='\n'){
                    this.lineComplete=true;
                    this.bufPosition=bufPosition;
                    return true;
                }
            }else if(b=='-'){
                // A minus sign is allowed only as the first character of a value.
                if(!minusFound && !digitsFound && !dotFound){
                    minusFound=true;
                }else{
                    throw new NumberFormatException(lastLine(bufPosition));
                }
            }else{
                throw new NumberFormatException(lastLine(bufPosition));
            }
        }
    }

    private void refillBuffer()
        throws IOException
        {
            // Returns without reading while unread bytes remain, so callers must consume the
            // buffer, or set bufPosition to nBuffer, first.
            if(bufPosition<nBuffer) return;
            /*
             *  Keep the last nchar bytes of the old buffer at the
             *  start of the new one, so that a partly read line can
             *  still be looked back at.
             */
            int nchar=50;
            // With nBuffer 10000, bytes 9950..9999 move to 0..49 and up to 9950 new bytes are read
            // after them. With fewer than 50 bytes present, they are already at the front and
            // nothing moves.
            int start=nBuffer-nchar;
            if(start<0) start=0;
            int nCopyBack=nBuffer-start;
            if(start>0){
                System.arraycopy(buffer,start,buffer,0,nCopyBack);
            }
            int nread=in.read(buffer,nCopyBack,BUFSIZE-nCopyBack);
            // At end of file the kept bytes become the whole buffer and the position sits at their
            // end, so a later call reads any bytes appended since.
            if(nread<0){
                nBuffer=nCopyBack;
                bufPosition=nCopyBack;
                throw new EOFException();
            }
            nBuffer=nCopyBack+nread;
            bufPosition=nCopyBack;
        }

    public void close() throws IOException{
        in.close();
    }

    /**
     * Reads blocks forward until the last complete line of a block has a time at or after
     * targetTime. It then rewinds to the start of the line holding that block's first new byte. If
     * end of file comes first, the position is left at the end of the data read.
     */
    public void skipToTime(double targetTime) throws IOException{

        // With an empty buffer both nBuffer and bufPosition are 0, so this reads the first block.
        if(nBuffer<BUFSIZE){
            /*
             *  Pass on the EOF Exception since it should not be a big
             *  deal if there are no lines at all in the file.
             */
            try{
                refillBuffer();
            }catch(EOFException e){
                /* Nothing */
            }
        }
        
        while(true){
            boolean digitsFound=false;
            boolean dotFound=false;
            boolean minusFound=false;
            int nAfterDecimal=0;
            int result=0;          // Integer part, used until it gets too large or a decimal digit appears

            boolean resultIsDouble=false;
            double doubleResult=0.0;

            /*
             *  The scanning method here is to scan backwards through
             *  the buffer and find the end a time field and the
             *  beginning of a line, then scan forward to get the
             *  time.  I do it this way instead of reading through
             *  several lines of a large file to get to near the end
             *  time.  It obviously has to be done carefully when
             *  searching backwards or it can count random columns of
             *  numbers in as time fields.
             */

            int i=nBuffer;
            boolean reachedNewLine=false;
            boolean reachedTime=false;           // I.e, part of number & field seperator
            // Scanning back from the end, a '\n' or space sets reachedTime, and a digit sets
            // reachedNewLine. For "\n100.5 3\n12", the unfinished "12" is passed over and the scan
            // stops at the '\n' before 100.5.
            while(--i>=0){
                byte b=buffer[i];
                if(b=='\n' && reachedNewLine && reachedTime){
                    break;
                }
                if((b=='\n' || b==' ')){
                    reachedTime=true;
                }
                if(b>=48 && b<=57){
                    reachedNewLine=true;
                }
            }
            // If no break happened, i was -1, so the line is taken to start at index 0.
            i++;                              // Move to the start of the line
            int lineStart=i;

            while(true){
                if(i>=nBuffer){
                    // No finished time field yet (an empty file, or a line still being written):
                    // reading goes on from the start of that line.
                    this.bufPosition=lineStart;
                    return;
                }
                byte b=buffer[i++];
                if(b>=48 && b<=57){                                 // If decimal digit
                    digitsFound=true;
                    if(dotFound){
                        nAfterDecimal++;
                        if(resultIsDouble){
                            if(nAfterDecimal==1){
                                doubleResult+=((b-48)*0.1);
                            }else if(nAfterDecimal==2){
                                doubleResult+=((b-48)*0.01);
                            }else if(nAfterDecimal==3){
                                doubleResult+=((b-48)*0.001);
                            }else{
                                throw new NumberFormatException(lastLine(i));
                            }
                        }else{
                            resultIsDouble=true;
                            if(nAfterDecimal==1){
                                doubleResult=result+((b-48)*0.1);
                            }else if(nAfterDecimal==2){
                                doubleResult=result+((b-48)*0.01);
                            }else if(nAfterDecimal==3){
                                doubleResult=result+((b-48)*0.001);
                            }else{
                                throw new NumberFormatException(lastLine(i));
                            }
                        }
                    }else if(resultIsDouble){
                        doubleResult=doubleResult*10.0+(b-48);
                    }else if(result>214748363){
                        doubleResult=result*10.0+(b-48);
                        resultIsDouble=true;
                    }else{
                        result=result*10+(b-48);
                    }
                }else if(b=='.'){
                    if(dotFound){
                        throw new NumberFormatException(lastLine(i));
                    }else{
                        dotFound=true;
                    }
                }else if(b==' ' || b=='\n'){    // If end of time field
                    // The first separator after digits ends the time field; spaces before it are
                    // skipped.
                    if(digitsFound){
                        if(!resultIsDouble) doubleResult=result;
                        break;
                    }else if(dotFound || minusFound){
                        throw new NumberFormatException(lastLine(i));
                    }else if(b!=' '){
                        throw new NumberFormatException(lastLine(i));
                    }
                }else{
                    // Any other byte, including '-', throws, so negative times are rejected here.
                    throw new NumberFormatException(lastLine(i));
                }
            }
            // bufPosition is the start of this block's new data, or 0 for the first block.
            // Stepping back to the previous '\n' among the kept bytes starts parsing at the line
            // crossing the block boundary. Earlier lines of this block, some possibly before the
            // target, are still parsed.
            if(doubleResult>=targetTime){
                int j=bufPosition;
                while(--j>=0){
                    byte b=buffer[j];
                    if(b=='\n') break;
                }
                this.bufPosition=(j+1);
                return;
            }
            // Marking the block as consumed lets refillBuffer load the next one.
            bufPosition=nBuffer;
            try{
                refillBuffer();
            }catch(EOFException e){
                // If end of file, do nothing
                return;
            }
        }
    }
        
    /**
     * Returns the text after the last '\n' before end, up to end-1, which in the callers is the
     * byte that failed; a bad 'x' gives "12.3x". Only bytes still in the buffer can be shown.
     */
    private String lastLine(int end){
        int start=end;
        while(--start>=0){
            byte b=buffer[start];
            if(b=='\n') break;
        }
        return new String(buffer,start+1,end-start-1);
    }

    /**
     * Timing run whose arguments are the file, a loop count and a start time. Each loop opens the
     * file, skips to the time and prints each line's values to standard output, stopping at the
     * first unfinished line. Total elapsed seconds go to standard error.
     */
    public static void main(String[] args) throws Exception{
        
        long milliStart=System.currentTimeMillis();
        
        File moniFile=new File(args[0]);
        int nLoops=Integer.parseInt(args[1]);
        double startTime=Double.parseDouble(args[2]);
        DecimalFormat ifmt=new DecimalFormat("0");
        DecimalFormat fmt=new DecimalFormat("0.0");
        
        for(int i=0;i<nLoops;i++){
            MultimonBufferedParser parser=new MultimonBufferedParser(moniFile);
            parser.skipToTime(startTime);
            while(true){
                parser.parseNextLine();
                if(parser.nFound>=1) System.out.print(fmt.format(parser.time));
                if(parser.nFound>=2) System.out.print(" "+ifmt.format(parser.rate));                      
                if(parser.nFound>=3) System.out.print(" "+fmt.format(parser.temperature));
                if(parser.nFound>=4) System.out.print(" "+ifmt.format(parser.pressure));
                // Voltage is doubled back to its value as read.
                if(parser.nFound>=5) System.out.print(" "+ifmt.format(parser.voltage*2.0));
                if(parser.nFound>=6) System.out.print(" "+ifmt.format(parser.current));
                if(parser.nFound>0) System.out.print("\n");
                if(!parser.lineComplete) break;
            }
            parser.close();
        }

        long milliStop=System.currentTimeMillis();
        double seconds=(milliStop-milliStart)/1000.0;
        System.err.println("Total elapsed time (sec) = "+seconds);
    }
}
