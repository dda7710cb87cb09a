package com.garderel.seismology.hypocenter;

import com.garderel.util.LogFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Loads the layer models found in a model directory
 *
 */
public class ExtractModelsFromFiles {
	private LayerModel _useAsDefaultModel=null;
	String failedModels;
	boolean modelsOK=true;
	
    /**
     * Loads all the models in the model directory and returns the default model
     * @throws IOException if the model folder exists but is not a directory
     */
	public LayerModel loadModels(String modelDir, String currentLocalModel, LinkedList<LayerModel> modelsList) throws IOException {
		failedModels=new String();
		boolean foundDefault=false;
		LayerModel layerModel = null;
		// The extension is dropped so the name can match file names compared without theirs,
		// ignoring case.
		int dotPos=currentLocalModel.lastIndexOf('.');
		if (dotPos>0) currentLocalModel=currentLocalModel.substring(0,dotPos);
		// 1. ensure model directory exists
		String baseModelDir = modelDir;
		modelDir += File.separator;
		File folder=new File(modelDir);
		// Falls back to the name with "s" added, for example "model" becomes "models/". A missing
		// folder is created.
		if (!folder.exists() || !folder.isDirectory()) {
			// if it doesn't exist then try the name with an s appended
			if (!baseModelDir.endsWith("s")) modelDir = baseModelDir + "s" + File.separator;
			folder=new File(modelDir);
			if (!folder.exists()) {
				folder.mkdirs();
			} else {
				// check if it is a directory
				if (!folder.isDirectory()) {
					throw new IOException("Model folder \"" + modelDir + "\" does not exist.");
				}
			}
		}
		// Bundled models are copied before listing so they are loaded too.
		importDefaultModels(modelDir);
		String[] models = folder.list();

		// The caller's list is emptied and refilled.
		modelsList.clear(); 
		modelsOK=true;
		
		for(String model : models) {
			try {
				String modelFileName=model;
				int dot=modelFileName.lastIndexOf('.');
				
				String modelName;
				if (dot>0) {
					modelName = modelFileName.substring(0,dot);
				} else {
					modelName = modelFileName;
				}
				modelName = modelName.toUpperCase();

				//Create layer model object for current model
				layerModel =  new LayerModel(null, modelName);

				// The default is picked by name once its file is loaded.
				try {
					layerModel.loadModel(modelDir + modelFileName);
					modelsList.add(layerModel);
					if (modelName.equalsIgnoreCase(currentLocalModel)) {
						foundDefault=true;
						_useAsDefaultModel=layerModel;
					}
				} catch (IOException e) {
					failedModels+=(modelFileName+"\n");
					modelsOK=false;
				}
			} catch (Exception eee) {
				eee.printStackTrace(System.out);
				LogFile.debug("Model = "+model);
			}
		}
		// With no name match, the last model loaded becomes the default. File.list gives no fixed
		// order. An empty folder returns null.
		if (!foundDefault) _useAsDefaultModel = modelsList.isEmpty() ? null : modelsList.getLast();
		return _useAsDefaultModel;
	}
		
    /**
     * Utility function to copy the bundled default models from resources to the directory of models
     * @param modelsDir directory the models are copied to
     */
	public void importDefaultModels(String modelsDir) {
		String resourceDir="com/garderel/seismology/hypocenter/";
		ClassLoader cl = this.getClass().getClassLoader();
		// Each file is copied only when absent, so existing copies are kept.
		String files[] = {"Custom","IASPEI Crust"};
		File d = new File(modelsDir);
		if (!d.exists()) d.mkdirs();
		byte[] b = new byte[256];
		for (String filename: files) {
			String outpath = modelsDir + "/" + filename;
			File f = new File(outpath);
			if (!f.exists()) {
				String resource = resourceDir+ filename;
				try {
					URL u = cl.getResource(resource);
					InputStream is = u.openStream();
					if (is != null) {
						try (FileOutputStream fos = new FileOutputStream(f)){
							while (is.available() > 0) {
								int n = is.read(b);
								if (n > 0) fos.write(b, 0, n);
							}
						} catch (IOException e) {
							System.out.println("Writing default model file err:" + e.getMessage());
							e.printStackTrace(System.err);
						} 
					}
					try {
						if (is != null) is.close();
					} catch (IOException ioe) {
						System.out.println("Closing URL after writing setting file err:" + ioe.getMessage());
						ioe.printStackTrace(System.err);
					}
				} catch (Exception t) {
					System.out.println("No Resource [" + resource + "]" + t.getMessage());
					t.printStackTrace(System.err);
				}
			}
		}
	}

	public LayerModel getUseAsDefaultModel() {
		return _useAsDefaultModel;
	}

	public String getFailedModels() {
		return failedModels;
	}

	public boolean isModelsOK() {
		return modelsOK;
	}
	
}
