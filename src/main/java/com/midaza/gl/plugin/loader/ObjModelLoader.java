/*
 * Parses a Wavefront OBJ model, read from assets or from an absolute file path, into a
 * ShapeContainer whose meshes share one vertex array. loadModel reads the file line by line: v, vt
 * and vn lines fill the position, texture and normal lists; mtllib loads a material library
 * through loadMaterial; usemtl closes the current Mesh and opens a new one; and f lines become
 * index triples. addFaceIndex gives each distinct triple one vertex id through indexMap, which
 * spans the whole file, while indexList collects ids for the current mesh only. At the end
 * indexMap is flattened in insertion order into interleaved vertices of eight floats each, and any
 * failure to open or parse yields null.
 */
package com.midaza.gl.plugin.loader;

import android.content.Context;

import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.geometry.KeyedShapeCollection;
import com.midaza.gl.render.geometry.MaterialLibrary;
import com.midaza.gl.render.geometry.Mesh;
import com.midaza.gl.render.geometry.ShapeContainer;
import com.midaza.gl.render.geometry.ShapeList;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ObjModelLoader implements IModelLoader {
    /**
     * Used only to open asset streams for the model and its material file.
     */
    private Context context;
    public ObjModelLoader(Context context){
      this.context = context;
    }
    /**
     * Splits an OBJ face vertex token "v", "v/vt", "v/vt/vn" or "v//vn" into position, texture and
     * normal index; parts that are absent stay -1.
     */
    private Mesh.IndexTriple parseVertexIndex(String str) {
        Mesh.IndexTriple index = new Mesh.IndexTriple();
        index.positionIndex = -1;
        index.normalIndex = -1;
        index.textureIndex = -1;
        // Checked before the single slash because "v//vn" also contains "/"; "7//3" gives
        // position 7, normal 3.
        if (str.contains("//")) {
            String[] splitStr = str.trim().split("//");
            index.positionIndex = Integer.parseInt(splitStr[0]);
            index.normalIndex = Integer.parseInt(splitStr[1]);
        } else if (str.contains("/")) {
            String[] splitStr = str.trim().split("/");
            // "4/2" gives position 4 and texture 2, leaving normal at -1.
            if (splitStr.length == 2) {
                index.positionIndex = Integer.parseInt(splitStr[0]);
                index.textureIndex = Integer.parseInt(splitStr[1]);
            } else {
                // Three parts, as in "4/2/9", fill all three indices; "4/2/" splits to two parts
                // because split drops the empty tail, so it takes the branch above.
                index.positionIndex = Integer.parseInt(splitStr[0]);
                index.textureIndex = Integer.parseInt(splitStr[1]);
                index.normalIndex = Integer.parseInt(splitStr[2]);
            }
        } else {
            // A bare "5" sets only the position; a non-numeric token throws NumberFormatException,
            // which loadModel catches and turns into a null result.
            index.positionIndex = Integer.parseInt(str);
        }
        // Values are still 1-based here; loadModel subtracts 1 afterwards.
        return index;
    }

    private MaterialLibrary loadMaterial(FileType loadAssetType,String materialPath,String materialName) {
        MaterialLibrary materialLibrary = null;
        // No separator is inserted, so materialPath must end with one: "models/" plus "box.mtl"
        // gives "models/box.mtl".
        String fullName = materialPath + materialName;
        InputStream inputStream = null;
        if (loadAssetType.equals(FileType.Assets)) {
            try {
                inputStream = context.getAssets().open(fullName);
            } catch (IOException e) {
                Logger.info("Could not open file " + materialPath + materialName);
                // Returns null, which loadModel passes straight to setMaterialLibrary.
                return materialLibrary;
            }
        } else {
            File file = null;
            try {
                file = new File(fullName);
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.info("Could not open file " + materialPath + materialName);
                return materialLibrary;
            }
        }

        try {
            materialLibrary = new MaterialLibrary();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            MaterialLibrary.Material currentMaterial = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // The line is trimmed, then split on runs of spaces only.
                String[] split = line.split("[ ]+");
                if (line.startsWith("newmtl")) {
                    currentMaterial = new MaterialLibrary.Material();
                    // Each material records whether it came from assets or from the file system.
                    currentMaterial.fileType = loadAssetType;
                    materialLibrary.putMaterial(split[1], currentMaterial);
                } else if (currentMaterial != null) {
                    /* Other properties of the current material */
                    try {
                        // Lines before the first newmtl are ignored. The prefix checks are
                        // independent, and since map_Kd begins with "map" it never matches the Kd
                        // test.
                        if (line.startsWith("Ka")) {
                            // A colour line needs three numbers; with fewer, the index exception
                            // is not caught here, escapes loadMaterial and makes loadModel return
                            // null.
                            currentMaterial.ambient = new float[]{Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2]),
                                    Float.parseFloat(split[3])};
                        }
                        if (line.startsWith("Kd")) {
                            currentMaterial.diffuse = new float[]{Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2]),
                                    Float.parseFloat(split[3])};
                        }
                        if (line.startsWith("Ks")) {
                            currentMaterial.specular = new float[]{Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2]),
                                    Float.parseFloat(split[3])};
                        }
                        if (line.startsWith("Ke")) {
                            currentMaterial.emissive = new float[]{Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2]),
                                    Float.parseFloat(split[3])};
                        }
                        if (line.startsWith("illum")) {
                            currentMaterial.mapMode = Integer.parseInt(split[1]);
                        }
                        if (line.startsWith("map_Kd")) {
                            // Texture paths are taken relative to the material folder: "models/"
                            // and "wood.png" give "models/wood.png".
                            currentMaterial.texturePath = materialPath + split[1];
                        }
                    } catch (NumberFormatException ex) {
                        // A malformed number skips only that property; the material and the lines
                        // after it are still read.
                        ex.printStackTrace();
                    }
                }

            }
        } catch (IOException e) {
            // A read error discards the partly built library.
            return null;
        } finally {
            try {
                // Closed on every path once the stream has been opened.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return materialLibrary;
    }

    /**
     * Deduplicates vertices. The first time a triple's key appears it gets the next free id, equal
     * to the map size, so ids run 0, 1, 2 in insertion order; a repeated key reuses its stored id.
     * Either way the id is appended to indexList, so two triangles sharing an edge yield ids 0, 1,
     * 2 and then 0, 2, 3.
     */
    private void addFaceIndex(Mesh.IndexTriple index, LinkedHashMap<String, Mesh.IndexTriple> indexMap, ArrayList<Integer> indexList) {
        int index_group = -1;
        String indexTriple_key =  index.toKey();
        if (indexMap.get(indexTriple_key) != null) {
            index_group = indexMap.get(indexTriple_key).groupIndex;
        }

        if (index_group == -1) {
            /* this is a brand new combination, so add it to our map */
            index_group = indexMap.size();
            index.groupIndex = index_group;
            indexMap.put(indexTriple_key, index);
        }

        /* Add the index_group to the ibo */
        indexList.add(index_group);
    }

    @Override
    public ShapeContainer loadModel(FileType loadAssetType,String dirPath,String fileName,boolean groupByMaterial) {
        // When StringUtils.isEmpty rejects dirPath, nothing is opened and null is returned.
        if(StringUtils.isEmpty(dirPath)){
            return null;
        }
        // As with materials, dirPath must end with a separator, because the two names are simply
        // joined.
        String fullName = dirPath + fileName;
        InputStream inputStream = null;
        if (loadAssetType.equals(FileType.Assets)) {
            try {
                inputStream = context.getAssets().open(fullName);
            } catch (IOException e) {
                Logger.info("Could not open file " + dirPath + fileName);
                return null;
            }
        } else {
            File file = null;
            try {
                file = new File(fullName);
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.info("Could not open file " + dirPath + fileName);
                return null;
            }
        }
        ArrayList<Mesh.FloatTriple> vertexList = new ArrayList<>();
        ArrayList<Mesh.FloatTriple> textureList = new ArrayList<>();
        ArrayList<Mesh.FloatTriple> normalList = new ArrayList<>();
        ArrayList<Integer> indexList = new ArrayList<>();
        // Shared by every mesh in the file and never cleared, so all meshes index one vertex
        // array; indexList, by contrast, is emptied for each mesh.
        LinkedHashMap<String, Mesh.IndexTriple> indexMap = new LinkedHashMap<>();

        /* Read through the model file line by line */
        try {
            ShapeContainer shapeContainer;
            // groupByMaterial picks a KeyedShapeCollection, and otherwise a ShapeList; the parse
            // below is the same for both.
            if(groupByMaterial){
                shapeContainer = new KeyedShapeCollection();
            }else{
                shapeContainer= new ShapeList();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            Mesh currentShape = null;
            while ((line = in.readLine()) != null) {
                String[] split = line.split("[ ]+");
                if (line.trim().startsWith("mtllib")) {
                    /*load material library */
                    MaterialLibrary materialLibrary = loadMaterial(loadAssetType, dirPath, split[1]);
                    shapeContainer.setMaterialLibrary(materialLibrary);
                } else if (line.trim().startsWith("usemtl")) {
                    /* Create a new Shape */
                    if (currentShape != null) {
                        // Finishes the previous mesh with the ids collected since it began.
                        // Narrowing to short keeps an id correct only up to 32767.
                        int size = indexList.size();
                        short[] iboData = new short[size];
                        for (int index = 0; index < size; index++) {
                            iboData[index] = indexList.get(index).shortValue();
                        }
                        // setMaterialIndex receives the mesh's index count.
                        currentShape.setMaterialIndex(iboData.length);
                        currentShape.setIndices(iboData);
                        // Cleared so that the next mesh starts its own index list.
                        indexList.clear();
                        shapeContainer.addShape(currentShape);
                    }
                    // The new mesh takes the material name given on the usemtl line.
                    currentShape = new Mesh(shapeContainer);
                    currentShape.setMaterialName(split[1]);
                } else if (line.startsWith("v")) {
                    /* Load a vertexList coordinate */
                    char tester = line.charAt(1);
                    if (tester == 't') {
                        Mesh.FloatTriple textureCoordinate = new Mesh.FloatTriple();
                        textureCoordinate.components[0] = Float.parseFloat(split[1]);
                        // V is negated, which flips the texture vertically; any third texture
                        // component is ignored.
                        textureCoordinate.components[1] = -Float.parseFloat(split[2]);
                        textureList.add(textureCoordinate);
                    } else if (tester == 'n') {
                        Mesh.FloatTriple normal = new Mesh.FloatTriple();
                        normal.components[0] = Float.parseFloat(split[1]);
                        normal.components[1] = Float.parseFloat(split[2]);
                        normal.components[2] = Float.parseFloat(split[3]);
                        normalList.add(normal);
                    } else {
                        Mesh.FloatTriple position = new Mesh.FloatTriple();
                        position.components[0] = Float.parseFloat(split[1]);
                        position.components[1] = Float.parseFloat(split[2]);
                        position.components[2] = Float.parseFloat(split[3]);
                        // Only positions widen the container's bounds.
                        shapeContainer.expandBounds(position.components[0],position.components[1],position.components[2]);
                        vertexList.add(position);
                    }
                }
                if (line.startsWith("f")) {
                    // Faces before any usemtl (or in a file without one) form a mesh with no
                    // material.
                    if (currentShape == null) {
                        currentShape = new Mesh(shapeContainer);
                    }
                    /* Generate indexList. Indices are 1-indexed, so subtract 1 from each. */
                    if (split.length > 5) {
                        // More than four corners are rejected, and the exception ends the load
                        // with null through the catch below.
                        throw new IllegalArgumentException("the model face vertex is Too much "+(split.length-1)+".Could not resolve. " +line);
                    }
                    // split counts the leading "f", so 4 means a triangle and 5 a quad; a face
                    // with fewer than three corners adds nothing.
                    if (split.length == 4) {
                        for (int i = 1; i < 4; i++) {
                            Mesh.IndexTriple vertexIndex = parseVertexIndex(split[i].trim());
                            int positionIndex = vertexIndex.positionIndex;
                            int textureIndex = vertexIndex.textureIndex;
                            int normalIndex = vertexIndex.normalIndex;
                            Mesh.IndexTriple index = new Mesh.IndexTriple();
                            // Subtracting 1 makes indices 0-based; an absent part, -1 from
                            // parseVertexIndex, becomes -2, which the vertex build still treats as
                            // missing because it tests for >= 0.
                            index.positionIndex = positionIndex - 1;
                            index.textureIndex = textureIndex - 1;
                            index.normalIndex = normalIndex - 1;
                            addFaceIndex(index, indexMap, indexList);
                        }
                    }if (split.length == 5) {
                        // A quad a b c d is split into triangles (a, b, c) and (a, c, d); for four
                        // new corners the ids appended are 0, 1, 2, 0, 2, 3.
                        Mesh.IndexTriple vertexIndex1 = parseVertexIndex(split[1].trim());
                        Mesh.IndexTriple vertexIndex2 = parseVertexIndex(split[2].trim());
                        Mesh.IndexTriple vertexIndex3 = parseVertexIndex(split[3].trim());
                        Mesh.IndexTriple vertexIndex4 = parseVertexIndex(split[4].trim());
                        int positionIndex1 = vertexIndex1.positionIndex;
                        int textureIndex1 = vertexIndex1.textureIndex;
                        int normalIndex1 = vertexIndex1.normalIndex;
                        int positionIndex2 = vertexIndex2.positionIndex;
                        int textureIndex2 = vertexIndex2.textureIndex;
                        int normalIndex2 = vertexIndex2.normalIndex;
                        int positionIndex3 = vertexIndex3.positionIndex;
                        int textureIndex3 = vertexIndex3.textureIndex;
                        int normalIndex3 = vertexIndex3.normalIndex;
                        int positionIndex4 = vertexIndex4.positionIndex;
                        int textureIndex4 = vertexIndex4.textureIndex;
                        int normalIndex4 = vertexIndex4.normalIndex;

                        Mesh.IndexTriple index = new Mesh.IndexTriple();
                        index.positionIndex = positionIndex1 - 1;
                        index.textureIndex = textureIndex1 - 1;
                        index.normalIndex = normalIndex1 - 1;
                        Mesh.IndexTriple index2 = new Mesh.IndexTriple();
                        index2.positionIndex = positionIndex2 - 1;
                        index2.textureIndex = textureIndex2 - 1;
                        index2.normalIndex = normalIndex2 - 1;
                        Mesh.IndexTriple index3 = new Mesh.IndexTriple();
                        index3.positionIndex = positionIndex3 - 1;
                        index3.textureIndex = textureIndex3 - 1;
                        index3.normalIndex = normalIndex3 - 1;
                        Mesh.IndexTriple index4 = new Mesh.IndexTriple();
                        index4.positionIndex = positionIndex4 - 1;
                        index4.textureIndex = textureIndex4 - 1;
                        index4.normalIndex = normalIndex4 - 1;
                        addFaceIndex(index, indexMap, indexList);
                        addFaceIndex(index2, indexMap, indexList);
                        addFaceIndex(index3, indexMap, indexList);
                        addFaceIndex(index, indexMap, indexList);
                        addFaceIndex(index3, indexMap, indexList);
                        addFaceIndex(index4, indexMap, indexList);
                    }
                }

            }
            // Flushes the last mesh, which is the only mesh in a file without usemtl.
            if (currentShape != null) {
                int size = indexList.size();
                short[] iboData = new short[size];
                for (int index = 0; index < size; index++) {
                    iboData[index] = indexList.get(index).shortValue();
                }
                currentShape.setMaterialIndex(iboData.length);
                currentShape.setIndices(iboData);
                indexList.clear();
                shapeContainer.addShape(currentShape);
            }
            //构建shape的vbo数据
            float[] vboData = new float[indexMap.size() * 8];
            // Key order is insertion order, which matches the ids from addFaceIndex, so id i lands
            // at offset 8 * i.
            Object[] keys = indexMap.keySet().toArray();
            int index = 0;
            for (int i = 0; i < keys.length; i++) {
                Mesh.IndexTriple group = indexMap.get(keys[i].toString());
                // A position index outside vertexList throws, and the catch below turns that into
                // a null result.
                vboData[index++] = vertexList.get(group.positionIndex).components[0];
                vboData[index++] = vertexList.get(group.positionIndex).components[1];
                vboData[index++] = vertexList.get(group.positionIndex).components[2];
                if (group.textureIndex >= 0) {
                    vboData[index++] = textureList.get(group.textureIndex).components[0];
                    vboData[index++] = textureList.get(group.textureIndex).components[1];
                } else {
                    // Missing texture coordinates or normals are written as zeros so that every
                    // vertex keeps the same stride.
                    vboData[index++] = 0;
                    vboData[index++] = 0;
                }
                if (group.normalIndex >= 0) {
                    vboData[index++] = normalList.get(group.normalIndex).components[0];
                    vboData[index++] = normalList.get(group.normalIndex).components[1];
                    vboData[index++] = normalList.get(group.normalIndex).components[2];
                } else {
                    vboData[index++] = 0;
                    vboData[index++] = 0;
                    vboData[index++] = 0;

                }
            }
            // The single vertex array is stored on the container and shared by all its meshes.
            shapeContainer.setVertices(vboData);
            return shapeContainer;
        } catch (Exception e){
            // Any exception, including the face-size check above, is logged, and the method falls
            // through to return null.
            Logger.info("model data error."+e);
        } finally {
            try {
                // Runs whether parsing succeeded or not.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
