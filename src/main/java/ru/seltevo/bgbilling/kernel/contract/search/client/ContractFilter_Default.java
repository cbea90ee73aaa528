package ru.seltevo.bgbilling.kernel.contract.search.client;


// SKELETON
public abstract class ContractFilter_Default extends javax.swing.JPanel
{
}
