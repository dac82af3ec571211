package twister;

import amorphous.Constants;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.input.ModelIO;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;

import cgl.imr.base.Key;
import cgl.imr.base.MapOutputCollector;
import cgl.imr.base.MapTask;
import cgl.imr.base.SerializationException;
import cgl.imr.base.TwisterException;
import cgl.imr.base.Value;
import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.MapperConf;
import cgl.imr.data.file.FileData;
import cgl.imr.types.BytesValue;
import cgl.imr.types.StringKey;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/*
 * This map task computes the exact transitions and lexicons using 
 * the input
 * data product : The input to this task is the model from iteration t-1
 *                and the output is model t
 * reference data: Words to run segmentations on 
 */
public class MorphoMapTask implements MapTask 
{    
    static SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    Constants constInstance;
    //Search algorithm's instance
    SearchAlgorithm algorithm;
    int numClasses;    
    String finalWordsFileName;
    private String hostname;
    private Lexicon lexicon;
    private Transitions transitions;
    /**
     * Words found through the bad morphs in a DEREGISTER_WORDS call, kept so the next
     * "BulkDeregistration" call can resegment exactly those words. Every other action that
     * registers words sets it back to null.
     */
    private List<Integer> listOfDeregisteredWords;
    /**
     * Local lexicon built by the previous map call on this mapper. DEREGISTER_WORDS looks up its
     * bad morphs here, so it must follow a call that reached the end of map.
     */
    private Lexicon previousLocalLexicon;
    private String configFileName;
    
    @Override
    public void close()throws TwisterException
    {}

    /**
     * The data partition's file name is the config path. It is stored so a RESET can re-read the
     * same config later.
     */
    @Override
    public void configure(JobConf jc, MapperConf mc)throws TwisterException
    {
        FileData fileData = (FileData) mc.getDataPartition();
        String hostName = "Unknown host"; // if an exception happen before next line
        try
        {
            hostName = InetAddress.getLocalHost().getHostName();
            configFileName = fileData.getFileName();
            initialize(configFileName);            
        } catch (Exception ex)
        {
            throw new TwisterException(ex.toString() + " on " + hostName);
        }
    }
    
    @Override
    public void map(MapOutputCollector moc, Key key, Value value)
            throws TwisterException
    {
        ModelPack model = new ModelPack();
        try
        {
            long start = System.currentTimeMillis();
            byte[] modelBytes = value.getBytes();
            model.fromBytes(modelBytes);            
            boolean writeWords = false;
            // RESET rebuilds constants and algorithm from the config and registers every word into
            // empty objects. It returns before the fields below are touched, so lexicon,
            // transitions and previousLocalLexicon keep their old values.
            if(model.getAction().equals(Constants.RESET_ACTION))
            {
                initialize(configFileName); //need to get fresh version of algorithm and constants
                //Empty out the lexicon and transitions objects
                Lexicon dumLex = new Lexicon(numClasses, algorithm.getLexicon().isNPaths(), constInstance);
                Transitions dumTrans = new Transitions(numClasses);
                algorithm.setLexiconObject(dumLex);
                algorithm.setTransitionObject(dumTrans);                
                //Register all words with dumLex and dumTrans 
                algorithm.registerAllWords(constInstance.wordList, false, null);
                //Return these to clean it and start over.
                ModelPack result = new ModelPack(dumLex, dumTrans, true, 0, 0);
                result.setAction(Constants.RETURN_RESULT_ACTION);
                //Collect the result                
                moc.collect(new StringKey("morpho-map-reduce"), new BytesValue(result.getBytes()));
                return;
            }
            // Only these three actions load the received model. A DEREGISTER_WORDS call reuses the
            // lexicon and transitions kept from the last such call, so one of them must come
            // first, or lexicon is still null below.
            if(model.getAction().equals(Constants.RESEG_WORDS_ACTION) 
                    || model.getAction().equals(Constants.BULK_RESEGMENT_ACTION) 
                    || model.getAction().equals(Constants.JUST_READ_MODEL_ACTION))//read the trans and lex
            {                
                lexicon = model.getFinalLexicon(algorithm.getLexicon());//keep the lexicon around                              
                transitions = model.getFinalTransition();//And the transitions as well.
                //also reset consts temperature
                constInstance.setTemperature(model.getTemperature());
                constInstance.setUseFadingWindow(model.getUseFadingWindow());
                constInstance.setIterationNumber(model.getRound());
                algorithm.setGreedy(model.getGreedyPhase());
                writeWords = model.isWriteWords();
            }
            
            if(model.getGreedyPhase())
            {
                System.out.println("Switched to greedy!");
            }
            
            // Fresh objects collect this round's counts, while search runs against the received
            // global model.
            Transitions localTransitions;
            localTransitions = new Transitions(numClasses);//For collecting the result
            Lexicon localLexicon;
            localLexicon = new Lexicon(numClasses, lexicon.isNPaths(), constInstance);
           
            //Set the lexicon ...
            algorithm.setLexiconObject(lexicon);
            algorithm.setTransitionObject(transitions);//also set the lexicon and transitions object
                     
            
            if(model.getAction().equals(Constants.BULK_RESEGMENT_ACTION) || model.getAction().equals(Constants.RESEG_WORDS_ACTION))
            {
                String itername = "";
                if(model.getAction().equals(Constants.BULK_RESEGMENT_ACTION))
                {
                    itername = "before bulk round "+model.getRound();
                } else
                {
                    itername = "before normal round "+model.getRound();
                }
                // The cost recomputed from the received model must equal the cost the driver sent,
                // within AmorphousMath.EPSILON: with compensation the frequencies are fractional and
                // are summed in another order here. A larger difference fails the task.
                double mcost = algorithm.getCostFunction().getCost();
                if(Math.abs(mcost-model.getCost()) > AmorphousMath.EPSILON)
                {
                    String errMessage = String.format("%s The costs do not match: recieved: %f, computed: %f",itername,model.getCost(), mcost);
                    System.err.println(errMessage);
                    System.err.println(algorithm.getCostFunction().getRealCost()+" "+mcost);
                    throw new TwisterException(errMessage);
                } 
                else
                {
                    String message = String.format("%s The costs match, no problem recieved: %f, computed: %f",itername,model.getCost(), mcost);
                    System.out.println(message);
                }      
            }
            //Now the lexicon, algorithm's lexicon and transitions have all been set
            int deregedWords = 0;
            //IF DoSanityChecks, then check if lexicon and transitions are consistent...
            if(constInstance.doSanityChecks())
            {
                Constants.sanityCheck(lexicon, transitions, constInstance);
            }
            // Search covers the whole word list, from index 0 to length-1 inclusive.
            if(model.getAction().equals(Constants.RESEG_WORDS_ACTION))//Segment only if asked to segment
            {
                System.out.println(timeFormatter.format(new Date())+":: Round "+model.getRound()+" Starting Search on "+hostname);
                algorithm.search(0,constInstance.wordList.length-1);
                System.out.println(timeFormatter.format(new Date())+":: Round "+model.getRound()+" Finished Search on "+hostname);
                if(writeWords)
                {
                    writeWords(model.getRound(), "", false);
                }
                // Compensation stops once the next cooling step reaches the limit. For example,
                // temperature 1.0 and alpha 0.9 give 0.9, which is at most a limit of 0.95, so it
                // turns off. The flag is read again by the registration below, so the change
                // applies to this call as well as to every later call until a RESET re-reads the
                // config.
                if(constInstance.isCompensateOption() && constInstance.getTemperature()*constInstance.alpha <= constInstance.temperatureLimit)
                {
                    System.out.println("Turning off compensate (will affect next iteration)");
                    constInstance.setCompensateOption(false);//Will affect next iteration
                }
            } 
            else if(model.getAction().equals(Constants.BULK_RESEGMENT_ACTION))
            {
                // listOfDeregisteredWords must have been filled by an earlier DEREGISTER_WORDS
                // call on this mapper.
                System.out.println(timeFormatter.format(new Date())+":: Round "+model.getRound()+" Starting Reseg for "+listOfDeregisteredWords.size()+" bad words on "+hostname);
                algorithm.searchForWordsById(listOfDeregisteredWords,false);                
                System.out.println(timeFormatter.format(new Date())+":: Round "+model.getRound()+" Finished Search for bad words on "+hostname);
                if(writeWords)
                {
                    System.out.println("writing words");
                    writeWords(model.getRound(), "", true);
                }                
            }  
            
            if(model.getAction().equals(Constants.DEREGISTER_WORDS_ACTION))
            {
                System.out.println(timeFormatter.format(new Date())+":: Deregistering words!");
            }   
            
            // Swapping in the local objects before registering makes the counts go into the
            // returned partial model, not into the received one.
            algorithm.setTransitionObject(localTransitions);//Now set the local transitions object in the algorithm
            algorithm.setLexiconObject(localLexicon);//Also set the local lexicon object
            if(model.getAction().equals(Constants.RESEG_WORDS_ACTION) ||
                    model.getAction().equals(Constants.DEREGISTER_WORDS_ACTION))//register only if asked
            {
                //Now deregister the bad words (if any)
                Set<Integer> ignoreWords = null;
                if(model.getAction().equals(Constants.DEREGISTER_WORDS_ACTION))
                {
                    List<Pair<Integer, Integer>> badMorphs = model.getListOfMorphsToDeregister();
                    
                    // Morph ids are resolved against this mapper's own previous local counts.
                    // Duplicate words are merged by the set.
                    ignoreWords = getWordsCorrespondingToMorphs(previousLocalLexicon, badMorphs);
                    deregedWords = ignoreWords.size();
                    listOfDeregisteredWords = new ArrayList<>(ignoreWords);                    
                } else
                {
                    listOfDeregisteredWords = null;
                }
                // Words in ignoreWords are passed as the set to skip; it is null for a plain
                // resegmentation.
                algorithm.registerAllWords(constInstance.wordList, constInstance.isCompensateOption(), ignoreWords);                      
            } 
            else if(model.getAction().equals(Constants.BULK_RESEGMENT_ACTION))
            {
                // The remembered list is used once and then cleared.
                algorithm.registerAllWordsById(constInstance.wordList, constInstance.isCompensateOption(),listOfDeregisteredWords);
                listOfDeregisteredWords = null;
            } 
            else if(model.getAction().equals(Constants.JUST_READ_MODEL_ACTION))
            {
                listOfDeregisteredWords = null;
                algorithm.registerAllWords(constInstance.wordList, constInstance.isCompensateOption(), null);
            }                        
            // Kept for a following DEREGISTER_WORDS call.
            previousLocalLexicon = localLexicon;                        
            long end = System.currentTimeMillis();
            ModelPack result = new ModelPack(localLexicon, localTransitions,true, 0, 0);
            // Nonzero only in DEREGISTER_WORDS calls.
            result.setNumWordsDeregistered(deregedWords);            
            result.setAction(Constants.RETURN_RESULT_ACTION);
            // The timing covers parsing, checks, search and registration, but not serialising the
            // result.
            result.setTimeCost(end-start);
            //Collect the result
            moc.collect(new StringKey("morpho-map-reduce"), new BytesValue(result.getBytes()));
        }
        catch (SerializationException ex)
        {
            System.err.println("SerializationException "+ex.getMessage());
            throw new TwisterException(ex);
        } catch (IOException ex)
        {
            System.err.println("IOException "+ex.getMessage());
            throw new TwisterException(ex);
        }
        catch(Exception ex)
        {
            System.err.println("Exception "+ex.getMessage());
            throw new TwisterException(ex);
        }
    }
    
    /**
     * Initialize this mapper with correct algorithm and constants object.
     * @param fileName
     * @throws Exception
     */
    private void initialize(String fileName) throws Exception{
        // Replaces the constants and algorithm objects, so temperature, iteration and compensate
        // settings made on the old ones are dropped.
        ConfigReader creader = new
                ConfigReader();
        creader.readConfig(fileName);//read the input file
        constInstance = creader.getConstants();
        numClasses = creader.getNumClasses();
        finalWordsFileName = creader.getFinalWordsFileName();
        algorithm = creader.getAlgorithm();
        // Used only to tag log lines.
        hostname = InetAddress.getLocalHost().getHostName();
    }
    
    /**
     * Write the current segmentation results to disk. Will add "bulk" to the name,
     * if bulkWords is set to true.
     * The previous rounds words files will be deleted.
     * @param round
     * @param bulkWords 
     */
    private void writeWords(int round, String prefix, boolean bulkWords) throws IOException
    {
         //Also delete round-2
        File previous = new File(finalWordsFileName+prefix+"_round_"+(round-2));
        if(previous.exists())
        {
            previous.delete();
        }
        //also remove round-2 if it was bulk
        previous = new File(finalWordsFileName+prefix+"_round_"+(round-2)+"_bulk");
        if(previous.exists())
        {
            previous.delete();
        }
        ModelIO.writeWords(finalWordsFileName+prefix+"_round_"+round+(bulkWords?"_bulk":""), constInstance);
    }
    
    /*
        Collects the indices of all words that contain any of the given morphs.
    */
    private Set<Integer> getWordsCorrespondingToMorphs(Lexicon localLexicon, 
            List<Pair<Integer, Integer>> badMorphs) throws TwisterException
    {
        HashSet<Integer> badWordIndices = new HashSet<Integer>();
        
        for(Pair<Integer,Integer> badMorphPair : badMorphs)
        {
            int classId = badMorphPair.getLeft();
            int morphId = badMorphPair.getRight();
            Morphable badMorph = localLexicon.getMorph(classId, morphId);
            // A morph id absent from the lexicon is skipped. A present morph with an empty word
            // list aborts the task.
            if(badMorph == null)
            {
                //the morph has not been created --- for some reason
                continue;
            } 
            if(badMorph.getWordIndex().isEmpty() )
            {
                throw new TwisterException("Morph exists, but has no words associated with it!!");
            }
            for(Integer wordIndex : badMorph.getWordIndex())
            {
                badWordIndices.add(wordIndex);
            }
        }
        // The count is of distinct word indices, not of morphs.
        System.out.println("Discovered "+badWordIndices.size()+" bad words. on "+hostname);
        return badWordIndices;
    }    
}
